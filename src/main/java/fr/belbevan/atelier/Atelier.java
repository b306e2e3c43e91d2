/*
 * Serves one HTML page from the app's assets inside a WebView and gives its script a small bridge
 * for MIDI output and for saving files. Requests for the page URL are answered from assets, every
 * other request gets an empty body, and all navigation is cancelled. The script lists input ports
 * with sorties, opens one with ouvrir, which answers through window.retourOuvertureMidi, then
 * sends timed three-byte messages with envoyer. File picking uses request code 1 and saving uses
 * request code 2, with onActivityResult writing the bytes on a background thread. port and
 * appareil are shared by the bridge and the main thread and guarded by the activity's monitor.
 */
package fr.belbevan.atelier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceInfo.PortInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Atelier dans une WebView Android, avec MIDI natif et sauvegarde au choix. */
public class Atelier extends Activity {
  /**
   * Only requests for exactly this string are served from atelier.html, so a query string or
   * another path falls through to the empty response.
   */
  private static final String PAGE = "https://belbevan.invalid/atelier.html";

  /**
   * Passed to openDevice so that its callback runs on the main thread.
   */
  private final Handler principal = new Handler(Looper.getMainLooper());
  /**
   * One thread runs the writes in submission order, away from the main thread.
   */
  private final ExecutorService ecriture = Executors.newSingleThreadExecutor();
  private WebView page;
  private MidiManager midi;
  private MidiDevice appareil;
  private MidiInputPort port;
  /**
   * The pending file-chooser callback, which must be answered once, with null meaning cancel.
   */
  private ValueCallback<Uri[]> reception;
  /**
   * Decoded bytes waiting for a destination; while this is non-null a second export is refused.
   */
  private byte[] export;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    midi = (MidiManager) getSystemService(MIDI_SERVICE);
    page = new WebView(this);
    // Pads the page by the system insets so content stays clear of the system bars, then consumes
    // them.
    page.setOnApplyWindowInsetsListener((vue, inserts) -> {
      vue.setPadding(
        inserts.getSystemWindowInsetLeft(),
        inserts.getSystemWindowInsetTop(),
        inserts.getSystemWindowInsetRight(),
        inserts.getSystemWindowInsetBottom());
      return inserts.consumeSystemWindowInsets();
    });
    setContentView(page);

    WebSettings reglages = page.getSettings();
    reglages.setJavaScriptEnabled(true);
    reglages.setDomStorageEnabled(true);
    reglages.setAllowFileAccess(false);
    reglages.setSupportMultipleWindows(false);

    page.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView vue, WebResourceRequest demande) {
        // Returning true cancels every navigation, so the page can never leave the asset.
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView vue, WebResourceRequest demande) {
        try {
          if (PAGE.equals(demande.getUrl().toString())) {
            InputStream html = getAssets().open("atelier.html");
            return new WebResourceResponse("text/html", "utf-8", html);
          }
        } catch (IOException e) {
          avis("Page indisponible.");
        }
        // Every other request, and a failed asset read, gets an empty plain-text body instead of
        // going to the network.
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
      }
    });

    page.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(
        WebView vue,
        ValueCallback<Uri[]> choix,
        FileChooserParams options) {
        // Answers an earlier unanswered chooser with null before replacing it.
        if (reception != null) reception.onReceiveValue(null);
        reception = choix;
        Intent demande = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
        // Multiple selection is allowed only when the page asked for it.
        demande.putExtra(
          Intent.EXTRA_ALLOW_MULTIPLE,
          options.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
          startActivityForResult(demande, 1);
        } catch (ActivityNotFoundException e) {
          // Resolves and clears the callback so the next chooser starts from a clean state.
          reception.onReceiveValue(null);
          reception = null;
          avis("Sélecteur de fichiers indisponible.");
        }
        return true;
      }
    });

    // Exposed to the script as window.AtelierAndroid; only the @JavascriptInterface methods of
    // Commandes can be called.
    page.addJavascriptInterface(new Commandes(), "AtelierAndroid");
    page.loadUrl(PAGE);
  }

  private void avis(String message) {
    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
  }

  private void retourMidi(boolean ouvert) {
    // Optional chaining makes this a no-op if the page defines no handler; ouvert is inserted as
    // true or false.
    runOnUiThread(() -> page.evaluateJavascript(
      "window.retourOuvertureMidi?.(" + ouvert + ")", null));
  }

  /**
   * Shares the activity lock with the bridge, so a send or flush never sees a half-closed port;
   * each close has its own try so a failing port still lets the device close.
   */
  private synchronized void fermerMidi() {
    try { if (port != null) port.close(); } catch (IOException ignore) { }
    try { if (appareil != null) appareil.close(); } catch (IOException ignore) { }
    port = null;
    appareil = null;
  }

  @Override
  protected void onActivityResult(int requete, int resultat, Intent donnees) {
    super.onActivityResult(requete, resultat, donnees);
    if (requete == 1 && reception != null) {
      List<Uri> choix = new ArrayList<>();
      if (resultat == RESULT_OK && donnees != null) {
        ClipData liste = donnees.getClipData();
        // Multiple picks arrive as ClipData, while a single pick arrives only through getData.
        if (liste != null) {
          for (int index = 0; index < liste.getItemCount(); index++) {
            choix.add(liste.getItemAt(index).getUri());
          }
        } else if (donnees.getData() != null) {
          choix.add(donnees.getData());
        }
      }
      // An empty result, whether cancelled or with no URIs, is reported as null.
      reception.onReceiveValue(choix.isEmpty() ? null : choix.toArray(new Uri[0]));
      reception = null;
    }
    if (requete == 2) {
      // Taking and clearing export before any check means a cancelled save also ends the export
      // and allows a new one.
      byte[] octets = export;
      export = null;
      if (resultat != RESULT_OK || donnees == null || donnees.getData() == null) return;
      // Fields start empty when the activity is recreated, so a result can arrive with nothing to
      // write.
      if (octets == null) {
        avis("Relancez l’export depuis l’atelier.");
        return;
      }
      Uri cible = donnees.getData();
      ecriture.execute(() -> {
        // Mode "wt" truncates, so a shorter export fully replaces an existing file.
        try (OutputStream sortie = getContentResolver().openOutputStream(cible, "wt")) {
          if (sortie == null) throw new IOException();
          sortie.write(octets);
        } catch (Exception e) {
          avis("Échec de l’enregistrement.");
          return;
        }
        avis("Fichier enregistré.");
      });
    }
  }

  @Override
  public void onBackPressed() {
    // The script closes the top open dialog and returns true; evaluateJavascript hands back that
    // result as the string "true".
    page.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');"
      + "if(d){d.close();return true;}return false;})()", reponse -> {
        if ("true".equals(reponse)) return;
        // With no dialog to close, the user must confirm before the activity finishes.
        new AlertDialog.Builder(this)
          .setTitle("Quitter Irish cream ?")
          .setMessage("Pensez à exporter votre projet pour retrouver vos modifications.")
          .setNegativeButton("Continuer", null)
          .setPositiveButton("Quitter", (dialogue, choix) -> finish())
          .show();
      });
  }

  @Override
  protected void onPause() {
    // Calls the page's stop function, if it has one, before the WebView pauses.
    page.evaluateJavascript("if(typeof stop==='function')stop()", null);
    page.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (page != null) page.onResume();
  }

  @Override
  protected void onDestroy() {
    // MIDI closes first; shutdown still runs writes already queued, and the WebView is destroyed
    // last.
    fermerMidi();
    ecriture.shutdown();
    page.destroy();
    super.onDestroy();
  }

  /** Pont minimal : rien d’autre que le MIDI et l’enregistrement n’est exposé à la page. */
  public final class Commandes {
    /**
     * Lists only input ports, which are the ports the app sends to; for example port 0 of device 7
     * becomes id "7/0" with the name shown as "Synth · 1".
     */
    @JavascriptInterface
    public String sorties() {
      JSONArray liste = new JSONArray();
      if (midi == null) return liste.toString();
      for (MidiDeviceInfo info : midi.getDevices()) {
        for (PortInfo prise : info.getPorts()) {
          if (prise.getType() != PortInfo.TYPE_INPUT) continue;
          String nom = info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME, "Instrument");
          try {
            liste.put(new JSONObject()
              .put("id", info.getId() + "/" + prise.getPortNumber())
              .put("name", nom + " · " + (prise.getPortNumber() + 1)));
          } catch (JSONException ignore) { }
        }
      }
      return liste.toString();
    }

    /**
     * Matches the id format built by sorties, opens the device asynchronously and returns; when
     * there is no match or no MIDI service, false is reported at once.
     */
    @JavascriptInterface
    public void ouvrir(String identifiant) {
      if (midi != null) {
        for (MidiDeviceInfo info : midi.getDevices()) {
          for (PortInfo prise : info.getPorts()) {
            if (prise.getType() != PortInfo.TYPE_INPUT
              || !identifiant.equals(info.getId() + "/" + prise.getPortNumber())) continue;
            midi.openDevice(info, peripherique -> {
              // Runs on the main thread and drops any earlier connection before storing the new
              // one.
              fermerMidi();
              synchronized (Atelier.this) {
                appareil = peripherique;
                if (peripherique != null) {
                  port = peripherique.openInputPort(prise.getPortNumber());
                }
              }
              // Reports success only if an input port was obtained, and a null device counts as
              // failure.
              retourMidi(port != null);
            }, principal);
            return;
          }
        }
      }
      retourMidi(false);
    }

    /**
     * Asks the open port to discard MIDI data it has not yet delivered.
     */
    @JavascriptInterface
    public void vider() {
      synchronized (Atelier.this) {
        if (port != null) {
          try {
            port.flush();
          } catch (IOException ignore) { }
        }
      }
    }

    /** Le délai en millisecondes devient un horodatage MIDI natif. */
    @JavascriptInterface
    public void envoyer(int statut, int donnee1, int donnee2, double dansMillisecondes) {
      // The delay becomes an absolute nanoTime stamp, so 250.0 ms gives now plus 250,000,000 ns;
      // each value keeps only its low 8 bits, so 0x190 is sent as 0x90.
      synchronized (Atelier.this) {
        if (port == null) return;
        try {
          port.send(
            new byte[] { (byte) statut, (byte) donnee1, (byte) donnee2 },
            0,
            3,
            System.nanoTime() + (long) (dansMillisecondes * 1_000_000));
        } catch (IOException e) {
          // Clearing the port on failure makes later sends return early until ouvrir succeeds
          // again.
          fermerMidi();
          avis("Sortie MIDI déconnectée.");
        }
      }
    }

    /**
     * Decodes on the calling bridge thread, then checks and starts the export on the UI thread,
     * the same thread that clears export.
     */
    @JavascriptInterface
    public void enregistrer(String nom, String type, String base64) {
      byte[] octets;
      try {
        octets = Base64.decode(base64, Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
        avis("Export illisible.");
        return;
      }
      runOnUiThread(() -> {
        if (export != null) {
          avis("Un export est déjà en cours.");
          return;
        }
        export = octets;
        Intent demande = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE);
        // An empty MIME type falls back to application/octet-stream.
        demande.setType(type.isEmpty() ? "application/octet-stream" : type)
          .putExtra(Intent.EXTRA_TITLE, nom);
        try {
          startActivityForResult(demande, 2);
        } catch (ActivityNotFoundException e) {
          // Frees the slot so a later export is not refused.
          export = null;
          avis("Sélecteur de destination indisponible.");
        }
      });
    }
  }
}
