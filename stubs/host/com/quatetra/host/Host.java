/*
 * Stands in for the phone around the app, for tests and the start: its network (the stub server,
 * reached through the JVM's proxy settings, its certificate trusted), its contacts provider, and
 * what its launcher and activity manager tell the app (the running task and process lists that
 * receivers read). Use as a JUnit rule in a Robolectric test: @Rule public Host host = new Host();
 */
package com.quatetra.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class Host extends ExternalResource {
	/** What the running task list shows on top when none of the app's activities is in front. */
	public static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");

	private final List<Activity> front = new ArrayList<Activity>();
	/** The addresses the app opened, and those of them opened on its main thread, where a phone refuses network access. */
	public final List<String> opened = Collections.synchronizedList(new ArrayList<String>()),
			onMainThread = Collections.synchronizedList(new ArrayList<String>());
	private StubServer server;
	private ContactsProvider contacts;

	@Override
	protected void before() throws Exception {
		server = StubServer.get();
		server.reset();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				String h = uri.getHost();
				opened.add(String.valueOf(uri));
				if (Looper.getMainLooper().isCurrentThread())
					onMainThread.add(String.valueOf(uri));
				boolean local = h == null || h.equals("localhost") || h.startsWith("127.");
				return Collections.singletonList(local ? Proxy.NO_PROXY : proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		String port = String.valueOf(server.port());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		SSLContext.setDefault(server.tls());
		HttpsURLConnection.setDefaultSSLSocketFactory(server.tls().getSocketFactory());

		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		Application app = RuntimeEnvironment.getApplication();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
				if (a.getParent() == null) {
					front.remove(a);
					front.add(a);
					tasks();
				}
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
				if (front.remove(a))
					tasks();
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
				if (front.remove(a))
					tasks();
			}
		});
		tasks();
	}

	@Override
	protected void after() {
		contacts.shutdown();
	}

	/** Sets the task list (top activity: the app's last resumed activity in front, else the launcher) and the process list. */
	private void tasks() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = front.isEmpty() ? HOME : front.get(front.size() - 1).getComponentName();
		task.baseActivity = front.isEmpty() ? HOME : front.get(0).getComponentName();
		task.numActivities = Math.max(1, front.size());
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), new String[] { app.getPackageName() });
		proc.importance = front.isEmpty() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		Shadows.shadowOf(am).setTasks(Collections.singletonList(task));
		Shadows.shadowOf(am).setProcesses(Collections.singletonList(proc));
	}

	/** The stub server, its state seeded afresh for this test. */
	public StubServer server() {
		return server;
	}

	/** Adds a contact to the phone's contacts; returns its contact id. */
	public long addContact(String name, String... phones) {
		return ContactsProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), name, phones);
	}
}
