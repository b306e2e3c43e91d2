/*
 * Stand-in, pour les tests : le service MIDI du téléphone, avec un seul instrument virtuel.
 * Publié sous le nom "midi", il sert au vrai android.media.midi.MidiManager un appareil
 * (TYPE_VIRTUAL, un port d’entrée). Le port d’entrée ouvert écrit dans un fichier, que recu()
 * relit : ce que la MidiInputPort du framework y a réellement écrit.
 */
package fr.belbevan.atelier;

import android.content.Context;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowServiceManager;

public final class MidiVirtuel extends IMidiManager.Default {
  private final MidiDeviceInfo instrument;
  private final File reception;

  public MidiVirtuel(int identifiant, String nom) throws IOException {
    Bundle proprietes = new Bundle();
    proprietes.putString(MidiDeviceInfo.PROPERTY_NAME, nom);
    instrument = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, identifiant, 1, 0,
      new String[] { "entrée" }, new String[0], proprietes, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    reception = File.createTempFile("midi", ".bin");
    reception.deleteOnExit();
  }

  /** À faire avant que l’activité ne demande MIDI_SERVICE. */
  public void publier() {
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, this);
  }

  /** Les paquets reçus : 1, les octets du message, l’horodatage sur 8 octets ; 2 pour un flush. */
  public byte[] recu() throws IOException {
    return Files.readAllBytes(reception.toPath());
  }

  @Override
  public MidiDeviceInfo[] getDevices() {
    return new MidiDeviceInfo[] { instrument };
  }

  @Override
  public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback retour)
    throws RemoteException {
    // Each input port number opens the same file in append mode, and the client and device
    // arguments are ignored; the framework's device server instead gives each port its own socket
    // end and returns null for a port that is already open.
    retour.onDeviceOpened(new IMidiDeviceServer.Default() {
      @Override
      public FileDescriptor openInputPort(IBinder jeton, int numero) {
        try {
          return new FileOutputStream(reception, true).getFD();
        } catch (IOException e) {
          return null;
        }
      }
    }, new Binder());
  }
}
