/*
 * Robolectric tests for the font download screen: a download must store the exact bytes the font
 * host serves in the app's font folder and add one button to the editor's font list, only one
 * download runs at a time, and a transfer cut short leaves no file. The tests read the screen's
 * own fields (mAdapter, downloading, fontName) and rebuild a row view to see its button as the
 * adapter now draws it.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quatetra.avatar.ui.design.DesignActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: a font downloaded from the font host, then offered in the editor's font list. */
@RunWith(RobolectricTestRunner.class)
public class FontJobTest extends PickJobBase {

	private static Button down(FontDownloadActivity f, int pos) {
		// A fresh row with no view to reuse, so the button reflects the adapter's current state.
		ListView list = (ListView) f.findViewById(android.R.id.list);
		return (Button) list.getAdapter().getView(pos, null, list).findViewById(R.id.down_btn);
	}

	private File file(String name) {
		// Fonts are stored by file name under the app's external font folder.
		return new File(app.getExternalFilesDir("font"), name);
	}

	@Test
	public void fontDownloadedAndOfferedInTheEditor() throws Exception {
		DesignActivity d = start(DesignActivity.class, new Intent());
		LinearLayout fonts = (LinearLayout) d.findViewById(R.id.font_lists);
		int before = fonts.getChildCount();
		tap(d, R.id.down_more_font);
		FontDownloadActivity f = openNext(FontDownloadActivity.class);
		assertEquals(4, f.mAdapter.getCount());
		String name = f.mAdapter.getItem(1).fileName;
		down(f, 1).performClick();
		waitFor(() -> !f.downloading);
		// The saved file must match byte for byte what the font host serves for that name.
		assertArrayEquals(fetch("http://tp.avatarapp.example/ttf/" + name), Files.readAllBytes(file(name).toPath()));
		assertEquals("已经下载", down(f, 1).getText().toString());
		f.onBackPressed();
		giveResult(f, d);

		// Back returns a result; the editor then appends exactly one font button.
		assertEquals(before + 1, fonts.getChildCount());
		Button added = (Button) fonts.getChildAt(before);
		assertEquals(FontDownloadActivity.fontName.get(name), added.getText().toString());
		assertNotNull(added.getTypeface());
	}

	@Test
	public void oneDownloadAtATimeAndNoneTwice() throws Exception {
		DesignActivity d = start(DesignActivity.class, new Intent());
		tap(d, R.id.down_more_font);
		FontDownloadActivity f = openNext(FontDownloadActivity.class);
		String first = f.mAdapter.getItem(0).fileName, second = f.mAdapter.getItem(2).fileName;
		down(f, 0).performClick();
		// a second font tapped while the first downloads is not fetched
		down(f, 2).performClick();
		// The progress layout is still visible: the first download is still running.
		assertEquals(View.VISIBLE, f.findViewById(R.id.prog_layout).getVisibility());
		waitFor(() -> !f.downloading);
		assertTrue(file(first).isFile());
		assertFalse(file(second).exists());
		// a downloaded font's button starts nothing
		assertFalse(down(f, 0).hasOnClickListeners());
		// A font not yet downloaded keeps its listener.
		assertTrue(down(f, 2).hasOnClickListeners());
	}

	@Test
	public void aDownloadCutShortIsNotKept() throws Exception {
		// the connection drops after 10 of the 1000 bytes the font host announced
		ServerSocket cut = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Each connection reads the request, answers with a header promising 1000 bytes, sends 10
		// and closes when the try block ends; the loop stops once the socket is closed.
		Thread server = new Thread(() -> {
			while (!cut.isClosed())
				try (Socket s = cut.accept()) {
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
				} catch (IOException e) {
				}
		});
		// Daemon, so a thread blocked in accept() cannot keep the JVM running.
		server.setDaemon(true);
		server.start();
		// Every URI, whatever host it names, is routed through the local socket as an HTTP proxy.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, cut.getLocalSocketAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		FontDownloadActivity f = start(FontDownloadActivity.class, new Intent());
		String name = f.mAdapter.getItem(0).fileName;
		down(f, 0).performClick();
		waitFor(() -> !f.downloading);
		// Closing the socket makes accept() throw, which ends the server loop.
		cut.close();
		// no part of the font is kept, and it can be downloaded again
		assertFalse(file(name).exists());
		// The button keeps its listener, so the font can be fetched again.
		assertTrue(down(f, 0).hasOnClickListeners());
	}
}
