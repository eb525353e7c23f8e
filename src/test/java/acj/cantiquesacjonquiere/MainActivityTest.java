package acj.cantiquesacjonquiere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FournisseurStockage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String AUTORITE = "com.android.externalstorage.documents";
    private MainActivity activite;
    private File songs;

    @BeforeClass
    public static void demarrerServeurFtp() throws Exception {
        // Runs the stubs/ftp-server script once for the whole class and blocks until it exits; any
        // exit code but 0 fails every test.
        assertEquals(0, new ProcessBuilder("sh", "stubs/ftp-server").inheritIO().start().waitFor());
    }

    @Before
    public void demarrer() {
        ProviderInfo info = new ProviderInfo();
        // Registers the provider under the same authority that choisir builds tree URIs with, so
        // the activity's resolver calls reach FournisseurStockage.
        info.authority = AUTORITE;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FournisseurStockage.class).create(info);
        // mkdirs creates the whole Documents/OpenSong/Songs chain; step 4 later compares this
        // folder with stubs/livres.
        songs = new File(Environment.getExternalStorageDirectory(), "Documents/OpenSong/Songs");
        songs.mkdirs();
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Steps are 1-based: appuyer(3) clicks child index 2 of the first view under the content root,
     * so this depends on the step buttons being that layout's first children, in order.
     */
    private void appuyer(int etape) {
        ViewGroup ecran = activite.findViewById(android.R.id.content);
        ((ViewGroup) ecran.getChildAt(0)).getChildAt(etape - 1).performClick();
    }

    private Uri choisir(String dossier) {
        appuyer(3);
        Intent selecteur = shadowOf(activite).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, selecteur.getAction());
        Uri arbre = DocumentsContract.buildTreeDocumentUri(AUTORITE, "primary:" + dossier);
        shadowOf(activite).receiveResult(selecteur, Activity.RESULT_OK, new Intent().setData(arbre));
        return arbre;
    }

    private void attendreTransfert() throws InterruptedException {
        // Polls every 20 ms until the activity clears its transfer flag.
        while (activite.TransfertEnCours)
            Thread.sleep(20);
        // Runs what the transfer posted to the main thread, such as toasts and progress updates,
        // so that the assertions see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Maps each regular file's path relative to dossier to its text; directories are skipped, so
     * empty folders don't affect the comparison.
     */
    private static Map<String, String> contenu(File dossier) throws IOException {
        Map<String, String> fichiers = new TreeMap<>();
        try (Stream<Path> chemins = Files.walk(dossier.toPath())) {
            // The cast turns the stream's iterator method into an Iterable so that a for-each loop
            // can consume the walk.
            for (Path p : (Iterable<Path>) chemins.filter(Files::isRegularFile)::iterator)
                fichiers.put(dossier.toPath().relativize(p).toString(), Files.readString(p));
        }
        return fichiers;
    }

    private void assertVue(String uri) {
        Intent intent = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void demarrageAfficheLaVersion() {
        assertEquals("v.2.02", ((TextView) activite.findViewById(R.id.txtVersion)).getText().toString());
        // The first permission request must use code 1 and ask for both storage permissions in
        // this order.
        ShadowActivity.PermissionsRequest demande = shadowOf(activite).getLastRequestedPermission();
        assertEquals(1, demande.requestCode);
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.MANAGE_EXTERNAL_STORAGE"},
                demande.requestedPermissions);
    }

    @Test
    public void etape1OuvreLaPageDuMagasin() {
        appuyer(1);
        assertVue("market://details?id=com.example.church.opensongtablet");
    }

    @Test
    public void etape2OuvreLeGuide() {
        appuyer(2);
        assertVue("http://procedure.example:88/images/guide.jpg");
    }

    @Test
    public void etape3AccepteLeDossierOpenSong() {
        Uri arbre = choisir("Documents/OpenSong");
        assertTrue(activite.DossierSelectionne);
        assertEquals(arbre.toString(), activite.getSharedPreferences("com.example.fileutility", Context.MODE_PRIVATE).getString("filestorageuri", null));
        assertEquals(arbre, activite.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void etape3RefuseUnAutreDossier() {
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // A valid choice is made first, so the assertions show that a wrong later choice clears
        // DossierSelectionne again.
        choisir("Documents/OpenSong");
        choisir("Download");
        assertFalse(activite.DossierSelectionne);
        assertEquals("Dossier sélectionné incorrect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void etape4RemplaceLesLivres() throws Exception {
        File livres = new File("stubs/livres");
        // Pre-creates the first listed entry of stubs/livres with an extra file named ancien; the
        // equality check below only passes if the transfer removes that stale content.
        new File(songs, livres.list()[0]).mkdir();
        new File(songs, livres.list()[0] + "/ancien").createNewFile();
        choisir("Documents/OpenSong");
        appuyer(4);
        // A second press while the first transfer still runs must be refused with a toast.
        appuyer(4);
        assertEquals("Il y a déjà un transfert en cours..", ShadowToast.getTextOfLatestToast());
        attendreTransfert();

        Map<String, String> attendu = contenu(livres);
        assertEquals(attendu, contenu(songs));
        // With n expected files the label reads n/n (100%), for example 12 files give 12/12
        // (100%).
        String n = Integer.toString(attendu.size());
        assertEquals(n + "/" + n + " (100%)", ((TextView) activite.findViewById(R.id.txtProgression)).getText().toString());
        assertEquals(100, ((ProgressBar) activite.findViewById(R.id.progBar)).getProgress());
        assertEquals("Opération terminée!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void etape4DemandeLEtape3DAbord() throws Exception {
        // Step 3 was never done, yet the test still waits and idles the looper so the refusal
        // toast gets posted.
        appuyer(4);
        attendreTransfert();
        assertEquals("Effectuer l'étape 3 d'abord!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void etape4SignaleLErreur() throws Exception {
        choisir("Documents/OpenSong");
        String port = System.getProperty("ftp.port");
        // Port 1 is expected to make the transfer fail; the finally block puts the old value back
        // for later tests.
        System.setProperty("ftp.port", "1");
        try {
            appuyer(4);
            attendreTransfert();
        } finally {
            System.setProperty("ftp.port", port);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erreur! -> "));
    }
}
