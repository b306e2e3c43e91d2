package fr.belbevan.atelier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

/** L’activité telle qu’Android la lance depuis le manifeste, ici sous Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AtelierTest {
  private static final String PAGE = "https://belbevan.invalid/atelier.html";

  private ActivityController<Atelier> controleur;
  private Atelier atelier;
  private WebView page;

  private void demarrer() {
    Intent lancement = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("fr.belbevan.atelier");
    assertEquals(Atelier.class.getName(), lancement.getComponent().getClassName());
    controleur = Robolectric.buildActivity(Atelier.class, lancement).setup();
    atelier = controleur.get();
    page = (WebView) ((ViewGroup) atelier.findViewById(android.R.id.content)).getChildAt(0);
  }

  private ShadowWebView vue() {
    return shadowOf(page);
  }

  private Atelier.Commandes pont() {
    return (Atelier.Commandes) vue().getJavascriptInterface("AtelierAndroid");
  }

  private String retourMidi(String identifiant) {
    pont().ouvrir(identifiant);
    shadowOf(Looper.getMainLooper()).idle();
    return vue().getLastEvaluatedJavascript();
  }

  private static WebResourceRequest demande(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(AtelierTest.class.getClassLoader(),
      new Class<?>[] { WebResourceRequest.class }, (objet, methode, arguments) -> Uri.parse(url));
  }

  @Test
  public void demarreEtSertLaPage() throws Exception {
    demarrer();
    assertEquals(PAGE, vue().getLastLoadedUrl());
    assertTrue(page.getSettings().getJavaScriptEnabled());
    assertTrue(page.getSettings().getDomStorageEnabled());
    assertFalse(page.getSettings().getAllowFileAccess());
    assertTrue(vue().getJavascriptInterface("AtelierAndroid") instanceof Atelier.Commandes);
    page.dispatchApplyWindowInsets(new WindowInsets.Builder()
      .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
    assertEquals(2, page.getPaddingTop());
    assertEquals(4, page.getPaddingBottom());

    WebViewClient client = vue().getWebViewClient();
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/atelier.html")),
      client.shouldInterceptRequest(page, demande(PAGE)).getData().readAllBytes());
    assertEquals(0, client.shouldInterceptRequest(page, demande("https://example.org/x.js"))
      .getData().readAllBytes().length);
    assertTrue(client.shouldOverrideUrlLoading(page, demande("https://example.org/")));
  }

  @Test
  public void midiParLInstrumentVirtuel() throws Exception {
    MidiVirtuel virtuel = new MidiVirtuel(7, "Virtuel");
    virtuel.publier();
    demarrer();
    JSONArray sorties = new JSONArray(pont().sorties());
    assertEquals(1, sorties.length());
    JSONObject sortie = sorties.getJSONObject(0);
    assertEquals("7/0", sortie.getString("id"));
    assertEquals("Virtuel · 1", sortie.getString("name"));
    assertEquals("window.retourOuvertureMidi?.(false)", retourMidi("7/1"));
    assertEquals("window.retourOuvertureMidi?.(true)", retourMidi("7/0"));

    long avant = System.nanoTime();
    pont().envoyer(0x90, 60, 100, 250);
    long apres = System.nanoTime();
    pont().vider();
    ByteBuffer recu = ByteBuffer.wrap(virtuel.recu()).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(13, recu.remaining());
    assertEquals(1, recu.get());
    assertEquals((byte) 0x90, recu.get());
    assertEquals(60, recu.get());
    assertEquals(100, recu.get());
    long horodatage = recu.getLong();
    assertTrue(horodatage >= avant + 250_000_000L && horodatage <= apres + 250_000_000L);
    assertEquals(2, recu.get());
  }

  @Test
  public void sansServiceMidi() {
    ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false);
    demarrer();
    assertEquals("[]", pont().sorties());
    assertEquals("window.retourOuvertureMidi?.(false)", retourMidi("7/0"));
  }
}
