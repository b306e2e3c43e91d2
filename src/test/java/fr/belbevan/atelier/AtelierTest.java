/*
 * Runs the activity as its launcher intent starts it under Robolectric and drives it through the
 * shadows of its WebView, its JavaScript bridge, the activity and the main looper. Every test
 * first calls demarrer, which fills the three fields that the helpers read. Results reach the page
 * either through evaluated JavaScript, read back with getLastEvaluatedJavascript, or through
 * activity results that receiveResult delivers. The MIDI tests swap in a service binder before the
 * activity starts, because the activity looks the service up when it is created.
 */
package fr.belbevan.atelier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** L’activité telle qu’Android la lance depuis le manifeste, ici sous Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AtelierTest {
  /**
   * The activity loads this address, and its client answers it from the bundled asset rather than
   * from the network.
   */
  private static final String PAGE = "https://belbevan.invalid/atelier.html";

  /**
   * These three are null until demarrer runs, so every test calls it before touching a helper.
   */
  private ActivityController<Atelier> controleur;
  private Atelier atelier;
  private WebView page;

  /**
   * The intent is resolved from the package manager, so the test fails unless the manifest
   * declares Atelier as the launcher; setup() then runs create, start, resume and visible.
   */
  private void demarrer() {
    Intent lancement = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("fr.belbevan.atelier");
    assertEquals(Atelier.class.getName(), lancement.getComponent().getClassName());
    controleur = Robolectric.buildActivity(Atelier.class, lancement).setup();
    atelier = controleur.get();
    // The WebView is taken to be the activity's only content view, the first child of
    // android.R.id.content.
    page = (WebView) ((ViewGroup) atelier.findViewById(android.R.id.content)).getChildAt(0);
  }

  private ShadowWebView vue() {
    return shadowOf(page);
  }

  private Atelier.Commandes pont() {
    // The cast holds only while the bridge is registered under exactly this name.
    return (Atelier.Commandes) vue().getJavascriptInterface("AtelierAndroid");
  }

  private String retourMidi(String identifiant) {
    pont().ouvrir(identifiant);
    // The reply to ouvrir only shows up as evaluated script once the tasks queued on the main
    // looper have run.
    shadowOf(Looper.getMainLooper()).idle();
    return vue().getLastEvaluatedJavascript();
  }

  private Intent demandeLancee() {
    // Each call takes the next pending started intent off the queue, so a second call returns a
    // later request.
    return shadowOf(atelier).getNextStartedActivityForResult().intent;
  }

  /**
   * Only the mode varies; createIntent returns null, so the document-picker intent the test checks
   * must be built by the activity itself.
   */
  private static FileChooserParams choix(int mode) {
    return new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  private static WebResourceRequest demande(String url) {
    // The proxy answers every method with the same Uri, so getUrl is the only method that returns
    // a usable value.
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
    // The insets are left 1, top 2, right 3 and bottom 4; only top and bottom are expected to turn
    // into padding.
    page.dispatchApplyWindowInsets(new WindowInsets.Builder()
      .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
    assertEquals(2, page.getPaddingTop());
    assertEquals(4, page.getPaddingBottom());

    WebViewClient client = vue().getWebViewClient();
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/atelier.html")),
      client.shouldInterceptRequest(page, demande(PAGE)).getData().readAllBytes());
    // Any other address gets an empty body instead of a network load.
    assertEquals(0, client.shouldInterceptRequest(page, demande("https://example.org/x.js"))
      .getData().readAllBytes().length);
    // Returning true means navigation to an outside address is kept out of the WebView.
    assertTrue(client.shouldOverrideUrlLoading(page, demande("https://example.org/")));
  }

  @Test
  public void midiParLInstrumentVirtuel() throws Exception {
    MidiVirtuel virtuel = new MidiVirtuel(7, "Virtuel");
    // This must happen before demarrer, since the activity asks for MIDI_SERVICE while it starts.
    virtuel.publier();
    demarrer();
    JSONArray sorties = new JSONArray(pont().sorties());
    assertEquals(1, sorties.length());
    JSONObject sortie = sorties.getJSONObject(0);
    // The identifier reads as device/port: 7 is the identifier given to the instrument, and the
    // name numbers the port from 1.
    assertEquals("7/0", sortie.getString("id"));
    assertEquals("Virtuel · 1", sortie.getString("name"));
    // The instrument has only one input port, so port 1 fails and port 0 opens.
    assertEquals("window.retourOuvertureMidi?.(false)", retourMidi("7/1"));
    assertEquals("window.retourOuvertureMidi?.(true)", retourMidi("7/0"));

    long avant = System.nanoTime();
    pont().envoyer(0x90, 60, 100, 250);
    long apres = System.nanoTime();
    pont().vider();
    ByteBuffer recu = ByteBuffer.wrap(virtuel.recu()).order(ByteOrder.LITTLE_ENDIAN);
    // The 13 bytes are a 1 marker, the three message bytes and an 8-byte little-endian timestamp,
    // which make 12, followed by the single 2 that vider's flush writes.
    assertEquals(13, recu.remaining());
    assertEquals(1, recu.get());
    assertEquals((byte) 0x90, recu.get());
    assertEquals(60, recu.get());
    assertEquals(100, recu.get());
    long horodatage = recu.getLong();
    // The 250 is a delay in milliseconds added to System.nanoTime, so the timestamp must fall
    // between the two readings plus 250,000,000 ns.
    assertTrue(horodatage >= avant + 250_000_000L && horodatage <= apres + 250_000_000L);
    assertEquals(2, recu.get());
  }

  @Test
  public void sansServiceMidi() {
    // With no service, the outputs list is an empty JSON array and every open reports false.
    ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false);
    demarrer();
    assertEquals("[]", pont().sorties());
    assertEquals("window.retourOuvertureMidi?.(false)", retourMidi("7/0"));
  }

  @Test
  public void importeDesFichiers() {
    demarrer();
    List<Uri[]> recus = new ArrayList<>();
    WebChromeClient chrome = vue().getWebChromeClient();
    chrome.onShowFileChooser(page, recus::add, choix(FileChooserParams.MODE_OPEN_MULTIPLE));
    Intent demande = demandeLancee();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, demande.getAction());
    // MODE_OPEN_MULTIPLE is expected to set EXTRA_ALLOW_MULTIPLE; the results arrive through the
    // ClipData, in their original order.
    assertTrue(demande.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri un = Uri.parse("content://documents/1");
    Uri deux = Uri.parse("content://documents/2");
    ClipData liste = ClipData.newRawUri("", un);
    liste.addItem(new ClipData.Item(deux));
    Intent donnees = new Intent();
    donnees.setClipData(liste);
    shadowOf(atelier).receiveResult(demande, Activity.RESULT_OK, donnees);
    assertArrayEquals(new Uri[] { un, deux }, recus.get(0));

    // Un sélecteur en attente reçoit null avant d’être remplacé ; l’annulation donne null.
    chrome.onShowFileChooser(page, recus::add, choix(FileChooserParams.MODE_OPEN));
    // This second call hands null to the callback that is still waiting, which is why the list
    // grows to 2.
    chrome.onShowFileChooser(page, recus::add, choix(FileChooserParams.MODE_OPEN));
    assertEquals(2, recus.size());
    assertNull(recus.get(1));
    demande = demandeLancee();
    assertFalse(demande.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    // A cancelled pick still answers the callback, with null.
    shadowOf(atelier).receiveResult(demande, Activity.RESULT_CANCELED, null);
    assertEquals(3, recus.size());
    assertNull(recus.get(2));
  }

  @Test
  public void exporteUnFichier() throws Exception {
    demarrer();
    // The content is base64; "A" is not valid base64, so the export is refused with a toast and no
    // picker opens.
    pont().enregistrer("projet.txt", "", "A");
    assertEquals("Export illisible.", ShadowToast.getTextOfLatestToast());

    pont().enregistrer("projet.txt", "text/plain", "YWJj");
    Intent demande = demandeLancee();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, demande.getAction());
    assertEquals("text/plain", demande.getType());
    assertEquals("projet.txt", demande.getStringExtra(Intent.EXTRA_TITLE));
    // Only one export may wait for its document at a time; the request is refused until the
    // pending one gets a result.
    pont().enregistrer("autre.txt", "", "YWJj");
    assertEquals("Un export est déjà en cours.", ShadowToast.getTextOfLatestToast());
    shadowOf(atelier).receiveResult(demande, Activity.RESULT_CANCELED, null);

    // An empty MIME type falls back to application/octet-stream.
    pont().enregistrer("projet.txt", "", "YWJj");
    demande = demandeLancee();
    assertEquals("application/octet-stream", demande.getType());
    File cible = File.createTempFile("export", ".txt");
    cible.deleteOnExit();
    // The old, longer text shows that the file is truncated, not just overwritten from its start.
    Files.writeString(cible.toPath(), "un ancien contenu plus long");
    Intent donnees = new Intent().setData(Uri.fromFile(cible));
    shadowOf(atelier).receiveResult(demande, Activity.RESULT_OK, donnees);
    String fait = "Fichier enregistré.";
    // The write runs off the main thread, so the loop polls for up to 250 × 20 ms = 5 s and idles
    // the looper to let the toast post.
    for (int essai = 0; essai < 250 && !fait.equals(ShadowToast.getTextOfLatestToast()); essai++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(fait, ShadowToast.getTextOfLatestToast());
    assertEquals("abc", Files.readString(cible.toPath()));
  }

  @Test
  public void retourFermeLeDialogueOuDemandeDeQuitter() {
    demarrer();
    atelier.onBackPressed();
    // A back press first asks the page whether a dialog was open; the reply "true" means the page
    // closed it itself and no prompt appears.
    assertTrue(vue().getLastEvaluatedJavascript().contains("dialog[open]"));
    vue().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    atelier.onBackPressed();
    // The reply "false" brings up a confirmation dialog, and its positive button finishes the
    // activity.
    vue().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(invite.isShowing());
    invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(atelier.isFinishing());
  }

  @Test
  public void pauseArreteLaPageEtDestructionLaLibere() {
    demarrer();
    controleur.pause();
    // Pausing calls the page's stop function only when one is defined, and pauses the WebView;
    // destroying the activity destroys the WebView.
    assertEquals("if(typeof stop==='function')stop()", vue().getLastEvaluatedJavascript());
    assertTrue(vue().wasOnPauseCalled());
    controleur.stop().destroy();
    assertTrue(vue().wasDestroyCalled());
  }
}
