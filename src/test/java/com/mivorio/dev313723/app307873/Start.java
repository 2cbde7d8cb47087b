package com.mivorio.dev313723.app307873;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: not a test. It runs one screen on Robolectric as a device would host it:
 * {@code mvn -q test -Dtest=Start -Dscreen=Audio34448}. The host's part is done by the static
 * members below, which the tests use too: the bound services get their real binders, the
 * services the screen starts are run until none is pending, and the loopers are idled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

   /** The service instances of this run, one per class, as the system keeps them. */
   static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

   /** The system's proxy setting, restored when a test server stops. */
   static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

   /** Answers of the test server by path, over the files of stubs/server: {status, content type, body}. */
   static final Map<String, Object[]> answers = new HashMap<String, Object[]>();

   /** Forgets the services and answers of an earlier test. */
   static void reset() {
      services.clear();
      answers.clear();
   }

   /**
    * Serves stubs/server and {@link #answers} from 127.0.0.1 on an ephemeral port. The sample
    * playlists name http://localhost:8080/: the proxy setting points them at this server.
    */
   static HttpServer serve() throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", new HttpHandler() {
         @Override
         public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            Object[] answer = answers.get(path);
            File file = new File("stubs/server" + path);
            if (answer == null) {
               answer = file.isFile()
                     ? new Object[] {200, path.endsWith(".ogg") || path.endsWith("stream") ? "audio/ogg" : "text/xml",
                           Files.readAllBytes(file.toPath())}
                     : new Object[] {404, "text/plain", new byte[0]};
            }
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            byte[] body = (byte[]) answer[2];
            exchange.sendResponseHeaders((Integer) answer[0], body.length > 0 ? body.length : -1);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
         }
      });
      server.start();
      final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
      ProxySelector.setDefault(new ProxySelector() {
         @Override
         public List<Proxy> select(URI uri) {
            return proxy;
         }

         @Override
         public void connectFailed(URI uri, SocketAddress address, IOException e) {
         }
      });
      return server;
   }

   static void stop(HttpServer server) {
      server.stop(0);
      ProxySelector.setDefault(DEFAULT_PROXY);
   }

   /** Creates the bound services and hands their binders to bindService, then builds the screen. */
   static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
      // the cache first: AudioService binds it as it is created
      bindable(AudioCacheService.class);
      bindable(AudioService.class);
      ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
      runServices();
      return controller;
   }

   @SuppressWarnings("unchecked")
   static <S extends Service> S bindable(Class<S> cls) {
      Service service = services.get(cls);
      if (service == null) {
         service = Robolectric.buildService(cls).create().get();
         services.put(cls, service);
         Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
         IBinder binder = service.onBind(intent);
         ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
         ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
         // AudioService is bound with several actions: it is the default binder
         if (cls == AudioService.class) {
            app.setComponentNameAndServiceForBindService(name, binder);
         } else {
            app.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
         }
      }
      return (S) service;
   }

   /** Runs every started service intent (an IntentService on its own worker) until none is pending. */
   static void runServices() {
      ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
      for (int round = 0; round < 200; round++) {
         shadowOf(Looper.getMainLooper()).idle();
         Intent intent = app.getNextStartedService();
         if (intent == null) {
            return;
         }
         try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
               @SuppressWarnings("unchecked")
               Service service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
               service.onStartCommand(intent, 0, round);
               Field looper = IntentService.class.getDeclaredField("mServiceLooper");
               looper.setAccessible(true);
               shadowOf((Looper) looper.get(service)).idle();
            } else if (services.containsKey(cls)) {
               // a null action is bindService's record of the bound service
               if (intent.getAction() != null) {
                  services.get(cls).onStartCommand(intent, 0, round);
               }
            } else {
               @SuppressWarnings("unchecked")
               Class<Service> serviceClass = (Class<Service>) cls;
               Service service = Robolectric.buildService(serviceClass, intent).create().get();
               services.put(cls, service);
               service.onStartCommand(intent, 0, round);
            }
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      }
   }

   /** The texts of the TextViews under a view, joined by " | ". */
   static String texts(View view) {
      StringBuilder out = new StringBuilder();
      if (view instanceof TextView) {
         out.append(((TextView) view).getText());
      } else if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;
         for (int i = 0; i < group.getChildCount(); i++) {
            String child = texts(group.getChildAt(i));
            if (child.length() > 0) {
               out.append(out.length() > 0 ? " | " : "").append(child);
            }
         }
      }
      return out.toString();
   }

   @Test
   public void start() throws Exception {
      String name = System.getProperty("screen", "Audio34448");
      @SuppressWarnings("unchecked")
      Class<? extends Activity> screen =
            (Class<? extends Activity>) Class.forName(Start.class.getPackage().getName() + "." + name);
      Activity activity = launch(screen).get();
      for (int i = 0; i < 20; i++) {
         runServices();
         Thread.sleep(100);
      }
      System.out.println("Title: " + activity.getActionBar().getTitle());
      android.widget.ListView list = ((android.app.ListActivity) activity).getListView();
      ListAdapter adapter = list.getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
         System.out.println("Row " + i + ": " + texts(adapter.getView(i, null, list)));
      }
      for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
         System.out.println(activity.getResources().getResourceEntryName(id) + ": "
               + texts(activity.findViewById(id)));
      }
      for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
         View button = activity.findViewById(id);
         System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
               + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
      }
      View root = activity.getWindow().getDecorView();
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
      Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File png = new File("target/" + name + ".png");
      FileOutputStream out = new FileOutputStream(png);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      System.out.println("Screenshot: " + png.getAbsolutePath());
   }
}
