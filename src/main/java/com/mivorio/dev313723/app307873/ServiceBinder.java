package com.mivorio.dev313723.app307873;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder of AudioService and AudioCacheService: hands a bound client the service itself.
 */
final class ServiceBinder extends Binder {
   private final Service service;

   ServiceBinder(Service service) {
      this.service = service;
   }

   Service getService() {
      return service;
   }
}
