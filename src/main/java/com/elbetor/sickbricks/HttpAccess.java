/*
 * Downloads a URL's response into a file on external storage while reporting progress. A caller
 * builds the object, which parses the URL, and may add form fields with addData. It then calls
 * openConnection, which POSTs the URL-encoded fields, or openConnectionS3, which sends no body;
 * either stores the response stream and its declared length in fields. writeStreamToSDCard or its
 * S3 twin copies that stream into a file, pushing progress to the Kernel and the activity, and
 * close or closeS3 releases the stream. Each failure is reported through HttpError.sendError
 * before an early return, so later steps see a null url or stream and do nothing.
 */
package com.elbetor.sickbricks;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpAccess {
	
	/**
	 * Response stream set by either open method; the write and close methods return at once while
	 * it is null.
	 */
	private InputStream stream;
	private URL url;
	private Map<String,String> data;
	private Kernel ker;
	private KandActivity act;
	/**
	 * Declared body length from the last open call, in bytes; it feeds both the free-space check
	 * and the denominator of the progress formula.
	 */
	private int ContentLength;
	/**
	 * Last progress value handed to the Kernel and the dialog.
	 */
	private float Progression;
	
	/**
	 * A malformed URL is reported as INVALID_URL and leaves url null, which makes both open
	 * methods return immediately.
	 */
	public HttpAccess(String a_URL, int a_HttpMethod, Kernel a_Kernel, KandActivity a_Activity){
		ker = a_Kernel;
		act = a_Activity;
		data = new HashMap<String,String>();
		try {
			url = new URL(a_URL);
		} catch (MalformedURLException e) {
			HttpError.sendError(HttpError.INVALID_URL);
			Log.e("KERNEL","INVALID_URL " + e.toString());
		}
	}
	
	/**
	 * Fields live in a HashMap, so a repeated label keeps only its last value and the order in
	 * which fields are sent is not fixed.
	 */
	public void addData(String a_Label, String a_Value){
		data.put(a_Label, a_Value);
	}
	
	public void openConnection() {
		if(url == null) return;
		Log.d("KERNEL","Initialisation de la connexion...");
		URLConnection conn = null;
		try {
			conn = url.openConnection();
			
	        // Builds the body as label=value& pairs, each side URL-encoded as UTF-8, with a
	        // trailing ampersand: {name: "a b"} gives "name=a+b&", and no fields give an empty
	        // body.
	        String donnees = "";
	        /*Ecriture des données*/
	        for (String key : data.keySet())
	        {
	        	Log.d("KERNEL",key + " = " + data.get(key));
	            donnees+=URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(data.get(key), "UTF-8") + "&";
	        }
	        
	        /*Timeouts*/
	        conn.setReadTimeout(10000);
	        // Both timeouts are 10 seconds; a longer stall throws, surfacing as
	        // CANNOT_GET_INPUT_STREAM below or as CANNOT_READ_INPUT_STREAM while the file is
	        // written.
	        conn.setConnectTimeout(10000);
	        
	        /*Activation de la sortie*/
	        conn.setDoOutput(true);
	        
	        // Output must be enabled before getOutputStream is called, and on an HTTP URL enabling
	        // it also turns the request into a POST.
	        OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
	        
	        osw.write(donnees);
	        osw.flush();
	        osw.close();

		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_OPEN_CONNECTION);
			Log.e("KERNEL","CANNOT_OPEN_CONNECTION " + e.toString());
			return;
		}
		Log.d("KERNEL","Reponse obtenue");
		try {
			// Asking for the input stream waits for the reply; an HTTP error status from the
			// server also throws here.
			stream = conn.getInputStream();
		} catch (Exception e) {
			HttpError.sendError(HttpError.CANNOT_GET_INPUT_STREAM);
			Log.e("KERNEL","CANNOT_GET_INPUT_STREAM " + e.toString());
			return;
		}
		
		// This is -1 when the server sends no length, which also affects the space check below;
		// progress then stays at the start of its range.
		ContentLength = conn.getContentLength();
		Log.d("KERNEL","Flux d'information recu");
	}
	
	/**
	 * Returns the absolute path of the written file, or null after reporting an HttpError.
	 * Mounting, writability and free space are checked on the external storage root, but the file
	 * goes wherever a_file_name points.
	 */
	public String writeStreamToSDCard(String a_file_name, float a_MinProg, float a_MaxProg){
		if(stream == null) return null;
		Log.d("KERNEL","Verification des permissions");
		/*Vérification de la carte SD*/
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
		    HttpError.sendError(HttpError.SDCARD_NOT_MOUNTED);
		    Log.e("KERNEL","SDCARD_NOT_MOUNTED");
		    return null;
		}
		File root = Environment.getExternalStorageDirectory();
		Log.d("KERNEL","Carte SD trouvee : " + root);
		if (!root.canWrite()){
		    HttpError.sendError(HttpError.SDCARD_READ_ONLY);
		    Log.e("KERNEL","SDCARD_READ_ONLY");
		    return null;
		}
		
		Log.d("KERNEL", "Download size : " + ContentLength);
		// getStorageAvailableSpace returns -1 when it cannot read the file system, so any known
		// length of zero or more is then reported as SDCARD_FULL.
		if (ContentLength > getStorageAvailableSpace(root.getAbsolutePath())) {
		    HttpError.sendError(HttpError.SDCARD_FULL);
		    Log.e("KERNEL","SDCARD_FULL");
		    return null;
		}
		
		Log.d("KERNEL","Creation du fichier");
		File f = new File(a_file_name);
		Log.d("KERNEL","Creation du fichier" + a_file_name);
		String filepath = f.getAbsolutePath();
		Log.d("KERNEL","filepath = " + filepath);
		// An existing file is deleted and recreated so old content never remains; parent
		// directories are only created when the file did not exist yet.
		if(f.exists()){
			Log.d("KERNEL","fileSize = " + f.length());
			/*On detruit le fichier s'il existe deja*/
			f.delete();
		}else if(!f.getParentFile().exists()){
			/*On cree le repertoire s'il n'existe pas*/
			f.getParentFile().mkdirs();
		}
		try {
			/*On crée un nouveau fichier*/
			f.createNewFile();
		} catch (IOException e1) {
			HttpError.sendError(HttpError.FILE_CREATION_FAILED);
			return null;
		}
		
		Log.d("KERNEL","Telechargement");
		BufferedOutputStream buf;

		try {
			/*Creation d'un flux sortant bufferise*/
			buf = new BufferedOutputStream(new FileOutputStream(f));
		} catch (FileNotFoundException e) {
			HttpError.sendError(HttpError.FILE_NOT_FOUND);
			Log.e("KERNEL","FILE_NOT_FOUND" + e.toString());
			return null;
		}
		
		/*Creation d'un flux entrant bufferise*/
		BufferedInputStream isr = new BufferedInputStream(stream);
		// Copies in 2048-byte chunks; read returns -1 at end of stream, which ends the loop.
		int readSize = 2048;
		int totalRead = 0;
		int charRead;
		
		byte[] inputBuffer = new byte[readSize];
		
		try {
			/*On lit (et telecharge) jusqu'a la fin*/
			while((charRead = isr.read(inputBuffer))>0){
				totalRead += charRead;
				/*On enregistre dans un fichiers ce qu'on a lu*/
				buf.write(inputBuffer, 0, charRead);
				inputBuffer = new byte[readSize];
	            /*Mise a jour de la progression du telechargement*/
	            Progression = ContentLength > 0 ? (float)totalRead/ContentLength*(a_MaxProg-a_MinProg)+a_MinProg : a_MinProg;
				// The progress just computed maps the fraction read onto the range a_MinProg to
				// a_MaxProg: with range 0 to 0.5, ContentLength 8192 and 4096 bytes read it is 0.5
				// × 0.5 + 0 = 0.25, so the Kernel gets 0.25 and the dialog gets 25, scaled by 100
				// and truncated.
				ker.setDownloadProgress(Progression);
				act.UpdateProgressDialog((int)(Progression*100));
			}
		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_READ_INPUT_STREAM);
			Log.e("KERNEL","CANNOT_READ_INPUT_STREAM" + e.toString());
			// On a read failure the output is closed but the partial file stays on disk, and the
			// response stream is left for close() to release.
			try { buf.close(); } catch (IOException e1) {}
			return null;
		}
		Log.d("KERNEL","lu " + totalRead + " octets");
		
		Log.d("KERNEL","Fermeture des buffers");
		try {
			/*Fermeture des buffers*/
			buf.close();
			// Closing the buffered wrapper also closes the response stream beneath it.
			isr.close();
		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_CLOSE_BUFFERS);
			Log.e("KERNEL","CANNOT_CLOSE_BUFFERS" + e.toString());
			return null;
		}
		Log.d("KERNEL","Telechargement termine");
		
		/*Retour du chemin complet vers le fichier telecharge*/
		return filepath;
	}
	
	/**
	 * stream is cleared only after a successful close, so a later write call returns null at once.
	 */
	public void close(){
		if(stream == null) return;
		try {
			Log.d("KERNEL","Fermeture du flux");
			/*On ferme le flux d'infomrations*/
			stream.close();
			stream = null;
		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_CLOSE_INPUT_STREAM);
			Log.e("KERNEL","CANNOT_CLOSE_INPUT_STREAM " + e.toString());
		}
	}
	
/**
 * Unlike openConnection this writes no body, so addData fields are ignored and the request keeps
 * HttpURLConnection's default GET method; the rest matches openConnection.
 */
public void openConnectionS3() {
		
		if(url == null) return;
		
		Log.d("KERNEL","Initialisation de la connexion au serveur...");
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) url.openConnection();
	        
	        /*Timeouts*/
	        conn.setReadTimeout(10000);
	        conn.setConnectTimeout(10000);

		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_OPEN_CONNECTION);
			Log.e("KERNEL","CANNOT_OPEN_CONNECTION " + e.toString());
			return;
		}
		
		Log.d("KERNEL","Reponse obtenue");
		try {
			stream = conn.getInputStream();
		} catch (Exception e) {
			HttpError.sendError(HttpError.CANNOT_GET_INPUT_STREAM);
			Log.e("KERNEL","CANNOT_GET_INPUT_STREAM " + e.toString());
			return;
		}
		
		ContentLength = conn.getContentLength();
		Log.d("KERNEL","Flux d'information recu");
	}

	/**
	 * Same steps and results as writeStreamToSDCard, reading the stream left by whichever open
	 * method ran last.
	 */
	public String writeStreamToSDCardS3(String a_file_name, float a_MinProg, float a_MaxProg) {
		if(stream == null) return null;
		Log.d("KERNEL","Verification des permissions");
		/*Vérification de la carte SD*/
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
		    HttpError.sendError(HttpError.SDCARD_NOT_MOUNTED);
		    Log.e("KERNEL","SDCARD_NOT_MOUNTED");
		    return null;
		}
		File root = Environment.getExternalStorageDirectory();
		Log.d("KERNEL","Carte SD trouvee : " + root);
		if (!root.canWrite()){
		    HttpError.sendError(HttpError.SDCARD_READ_ONLY);
		    Log.e("KERNEL","SDCARD_READ_ONLY");
		    return null;
		}
		
		Log.d("KERNEL", "Download size : " + ContentLength);
		if (ContentLength > getStorageAvailableSpace(root.getAbsolutePath())) {
		    HttpError.sendError(HttpError.SDCARD_FULL);
		    Log.e("KERNEL","SDCARD_FULL");
		    return null;
		}
		
		Log.d("KERNEL","Creation du fichier");
		File f = new File(a_file_name);
		Log.d("KERNEL","Creation du fichier" + a_file_name);
		String filepath = f.getAbsolutePath();
		Log.d("KERNEL","filepath = " + filepath);
		if(f.exists()){
			Log.d("KERNEL","fileSize = " + f.length());
			/*On detruit le fichier s'il existe deja*/
			f.delete();
		}else if(!f.getParentFile().exists()){
			/*On cree le repertoire s'il n'existe pas*/
			f.getParentFile().mkdirs();
		}
		try {
			/*On crée un nouveau fichier*/
			f.createNewFile();
		} catch (IOException e1) {
			HttpError.sendError(HttpError.FILE_CREATION_FAILED);
			return null;
		}
		
		Log.d("KERNEL","Telechargement");
		BufferedOutputStream buf;

		try {
			/*Creation d'un flux sortant bufferise*/
			buf = new BufferedOutputStream(new FileOutputStream(f));
		} catch (FileNotFoundException e) {
			HttpError.sendError(HttpError.FILE_NOT_FOUND);
			Log.e("KERNEL","FILE_NOT_FOUND" + e.toString());
			return null;
		}
		
		/*Creation d'un flux entrant bufferise*/
		BufferedInputStream isr = new BufferedInputStream(stream);
		int readSize = 2048;
		int totalRead = 0;
		int charRead;
		
		byte[] inputBuffer = new byte[readSize];
		
		try {
			/*On lit (et telecharge) jusqu'a la fin*/
			while((charRead = isr.read(inputBuffer))>0){
				totalRead += charRead;
				/*On enregistre dans un fichiers ce qu'on a lu*/
				buf.write(inputBuffer, 0, charRead);
				inputBuffer = new byte[readSize];
	            /*Mise a jour de la progression du telechargement*/
	            Progression = ContentLength > 0 ? (float)totalRead/ContentLength*(a_MaxProg-a_MinProg)+a_MinProg : a_MinProg;
				ker.setDownloadProgress(Progression);
				act.UpdateProgressDialog((int)(Progression*100));
			}
		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_READ_INPUT_STREAM);
			Log.e("KERNEL","CANNOT_READ_INPUT_STREAM" + e.toString());
			try { buf.close(); } catch (IOException e1) {}
			return null;
		}
		Log.d("KERNEL","lu " + totalRead + " octets");
		
		Log.d("KERNEL","Fermeture des buffers");
		try {
			/*Fermeture des buffers*/
			buf.close();
			isr.close();
		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_CLOSE_BUFFERS);
			Log.e("KERNEL","CANNOT_CLOSE_BUFFERS" + e.toString());
			return null;
		}
		Log.d("KERNEL","Telechargement termine");
		
		/*Retour du chemin complet vers le fichier telecharge*/
		return filepath;
	}
	
	/**
	 * Same as close; both release the one shared stream field.
	 */
	public void closeS3(){
		
		if(stream == null) return;
		try {
			Log.d("KERNEL","Fermeture du flux");
			/*On ferme le flux d'infomrations*/
			stream.close();
			stream = null;
		} catch (IOException e) {
			HttpError.sendError(HttpError.CANNOT_CLOSE_INPUT_STREAM);
			Log.e("KERNEL","CANNOT_CLOSE_INPUT_STREAM " + e.toString());
		}
	}
	
	/**
	 * Returns the bytes free to apps at the given path, or -1 if StatFs throws, for example on a
	 * missing path.
	 */
	public static long getStorageAvailableSpace(String StoragePath) {
		int availaibleBlocks = 0;
		int blockSize =0;
		try {
			StatFs stat = new StatFs(StoragePath);
			stat.restat(StoragePath);
			availaibleBlocks = stat.getAvailableBlocks();
			Log.d("KERNEL", "Available block : " + availaibleBlocks);
			blockSize = stat.getBlockSize();
			Log.d("KERNEL", "Block size : " + blockSize);
		} catch (Exception e) {
			Log.e("KERNEL", "StorageError", e);
			return -1;
		}
		// Widens to long before multiplying so large volumes don't wrap: 1,000,000 blocks of 4096
		// bytes give 4,096,000,000, beyond the int range.
		long availableSpace = (long) availaibleBlocks * blockSize;
		Log.d("KERNEL", "Available space : " + availableSpace);
		return availableSpace;
	}
}
