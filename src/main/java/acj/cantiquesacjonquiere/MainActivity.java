/*
 * Lets the user pick the OpenSong "Songs" folder through the storage access framework, then copies
 * every file from each directory on an FTP server into a same-named subfolder there. Picking a
 * folder runs openActivityForResult, and the launcher callback afterHavingSelectedFolder sets
 * DossierCantiques and DossierSelectionne. LancerOperation then runs FTPConnexion on a background
 * thread, which refuses to start until DossierSelectionne is true. FTPConnexion counts the files
 * first, then replaces each folder and streams each file into it. Progress goes to the views
 * through handler, and messages go through showToast. TransfertEnCours blocks a second run and is
 * cleared when a run ends.
 */
package acj.cantiquesacjonquiere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Objects;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class MainActivity extends AppCompatActivity {

    private static final String CheminBaseTelephone = "/storage/emulated/0/Documents";
    /**
     * Tree root the user picked, moved down to its "Songs" child when one exists; FTPConnexion
     * creates one subfolder per server directory under it.
     */
    private DocumentFile DossierCantiques;
    private Uri baseDocumentTreeUri;
    /**
     * A field initializer registers the launcher before the activity is started, which
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> selectFolderActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                afterHavingSelectedFolder(result);
            }
    );


    private final static int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.MANAGE_EXTERNAL_STORAGE"
    };

    /**
     * Built while the activity is constructed on the main thread, so posted runnables run on that
     * thread; the download thread uses it to touch views.
     */
    Handler handler = new Handler();
    /**
     * TransfertEnCours is true while a download runs. DossierSelectionne becomes true only after a
     * pick whose folder URI contains both "OpenSong" and "Songs".
     */
    boolean TransfertEnCours, DossierSelectionne;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            String versionName = pinfo.versionName;
            TextView txtVersion = findViewById(R.id.txtVersion);
            txtVersion.setText("v." + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TransfertEnCours = false;
        DossierSelectionne = false;
        verifyStoragePermissions(this);
    }

    public void verifyStoragePermissions(Activity activity) {
        // Only the read permission is checked; when it is missing, both entries of
        // PERMISSIONS_STORAGE are requested together.
        if (ActivityCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    public void TelechargerOpenSong(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.church.opensongtablet"));
        startActivity(intent);
    }
    public void ProcedureOpenSong(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://procedure.example:88/images/guide.jpg"));
        startActivity(intent);
    }

    public void SelectionnerDossierOpensong(View view) {
        openActivityForResult();
    }

    public void openActivityForResult() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        selectFolderActivityResultLauncher.launch(intent);
    }

    public void afterHavingSelectedFolder(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // requireNonNull throws if an OK result carries no Intent.
            baseDocumentTreeUri = Objects.requireNonNull(result.getData()).getData();
            // The persistable grant keeps read and write access to the tree after a restart, and
            // the URI string is also saved in shared preferences.
            getBaseContext().getContentResolver().takePersistableUriPermission(result.getData().getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getBaseContext().getSharedPreferences("com.example.fileutility", Context.MODE_PRIVATE).edit().putString("filestorageuri", result.getData().getData().toString()).apply();

            // ===== Valider si OpenSong =====
            DossierCantiques = DocumentFile.fromTreeUri(getBaseContext(),baseDocumentTreeUri);
            // Picking ".../OpenSong" moves into its "Songs" child, while picking "Songs" itself
            // keeps the pick as it is; either way the URI text is checked next.
            DocumentFile directory = DossierCantiques.findFile("Songs");
            if(directory != null){
                DossierCantiques = directory;
            }

            String diruri = DossierCantiques.getUri().toString();

            // A plain text test on the whole URI: a folder at OpenSong/Songs passes, and a folder
            // merely named "Songs" elsewhere fails and shows the alert.
            if (diruri.contains("OpenSong") && diruri.contains("Songs")) {
                DossierSelectionne = true;
            } else {
                DossierSelectionne = false;
                AfficherAlerte("Dossier sélectionné incorrect", "Le dossier sélectionné n'est pas le dossier OpenSong. Veuillez sélectionner le dossier OpenSong pour poursuivre.");
            }
        }
    }

    private void AfficherAlerte(String Titre, String Contenu) {
        new AlertDialog.Builder(this)
                .setTitle(Titre)
                .setMessage(Contenu)
                .setPositiveButton(android.R.string.yes, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void LancerOperation(View view) {
        // Checked and set on the UI thread before the worker starts, so a second tap during a run
        // only shows a toast.
        if (TransfertEnCours == false) {
            TransfertEnCours = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FTPConnexion();
                    } catch (Exception e) {
                        // FTPConnexion handles I/O errors itself, so this mainly reports runtime
                        // exceptions thrown during the copy.
                        e.printStackTrace();
                        showToast("Erreur! -> " + e.getMessage());
                    }
                }
            });
            t.start();
        }
        else
            Toast.makeText(MainActivity.this, "Il y a déjà un transfert en cours..", Toast.LENGTH_SHORT).show();
    }

    private void FTPConnexion() {
        if (!DossierSelectionne) {
            showToast("Effectuer l'étape 3 d'abord!");
            // Cleared here because this early return happens before the try whose finally would
            // reset it.
            TransfertEnCours = false;
            return;
        }

        showToast("Téléchargement en cours...");
        FTPClient ftpClient = new FTPClient();
        try {
            // Host and port can be overridden through the "ftp.hote" and "ftp.port" system
            // properties; otherwise the defaults shown are used.
            ftpClient.connect(System.getProperty("ftp.hote", "ftp.songs.example"), Integer.getInteger("ftp.port", 21));
            ftpClient.login("songsuser@songs.example", "PASSWORD_PLACEHOLDER");
            ftpClient.enterLocalPassiveMode();
            ftpClient.setListHiddenFiles(false);
            // Binary mode copies file bytes unchanged.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            final FTPFile[] directories = ftpClient.listDirectories();

            // The first pass only counts files, skipping "." and "..", so that percentages can be
            // shown; each directory is therefore listed twice.
            int n = 0;
            for (int j = 0; j < directories.length; j++) {
                // pour chaque Livre
                String dirToList = directories[j].getName();
                if (!dirToList.equals(".") && !dirToList.equals("..")) {
                    FTPFile[] subFiles = ftpClient.listFiles(dirToList);
                    for (FTPFile aFile : subFiles)
                        if (!aFile.getName().equals(".") && !aFile.getName().equals("..")) n++;
                }
            }

            int i = 0;
            for (int j = 0; j < directories.length; j++) {
                // pour chaque Livre
                String dirToList = directories[j].getName();
                if (!dirToList.equals(".") && !dirToList.equals("..")) {

                    FTPFile[] subFiles = ftpClient.listFiles(dirToList);
                    String pathDossier = CheminBaseTelephone + "/OpenSong/Songs/" + dirToList;

                    // on commence par supprimer le dossier existant
                    DocumentFile dossierExistant = DossierCantiques.findFile(dirToList);
                    if (dossierExistant != null) {
                        dossierExistant.delete();
                    }
                    // On crée le système de dossier
                    DossierCantiques.createDirectory(dirToList);
                    // The new folder is found again by name rather than taken from
                    // createDirectory's return value.
                    DocumentFile dossierCantique = DossierCantiques.findFile(dirToList);

                    for (FTPFile aFile : subFiles) {
                        String currentFileName = aFile.getName();
                        if (currentFileName.equals(".") || currentFileName.equals(".."))
                            continue;
                        // For example, i = 3 and n = 12 give 25 and "3/12 (25%)". When n is 0,
                        // this loop body never runs, so the division is never reached.
                        final int statusInt = (int) (i * 100.0 / n);
                        final String status = Integer.toString(i) + "/" + Integer.toString(n) + " (" + statusInt + "%)";
                        // Values are captured as finals and applied on the main thread, since
                        // views may only be changed there.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ProgressBar pbar = findViewById(R.id.progBar);
                                pbar.setProgress(statusInt);
                                TextView txtprog = findViewById(R.id.txtProgression);
                                txtprog.setText(status);
                            }
                        });
                        // le nom reçu du serveur est réinterprété en UTF-8
                        DocumentFile newFile = dossierCantique.createFile("text/*", new String(currentFileName.getBytes("ISO-8859-1"), "UTF-8"));
                        ParcelFileDescriptor pfd = getBaseContext().getContentResolver().openFileDescriptor(newFile.getUri(), "w");
                        // The stream closes the descriptor when the try ends, including when the
                        // transfer throws.
                        try (FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
                            // retrieveFile returns false on a failed transfer; the server reply
                            // becomes an IOException that aborts the remaining files.
                            if (!ftpClient.retrieveFile(dirToList + "/" + currentFileName, fos))
                                throw new IOException(ftpClient.getReplyString());
                        }
                        i++;
                    }
                }

            }
            // The per-file update last showed (n-1)/n, so this forces the bar and the text to 100%
            // once every file is done.
            final String status = Integer.toString(n) + "/" + Integer.toString(n) + " (100%)";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressBar pbar = findViewById(R.id.progBar);
                    pbar.setProgress(100);
                    TextView txtprog = findViewById(R.id.txtProgression);
                    txtprog.setText(status);
                }
            });
            ftpClient.logout();
            showToast("Opération terminée!");
        } catch (SocketException e) {
            showToast("Erreur! -> " + e.getMessage());
        } catch (IOException ex) {
            showToast("Erreur! -> " + ex.getMessage());
        } finally {
            // Disconnect errors are ignored so that TransfertEnCours is still reset and a later
            // tap can start a new run.
            try { ftpClient.disconnect(); } catch (IOException e) { }
            TransfertEnCours = false;
        }
    }

    /**
     * Safe to call from the download thread, since the toast is shown through runOnUiThread.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

}
