/*
 * Bridges the expansion-file downloader service to KandActivity. It turns progress reports into a
 * 0–100 percentage for the activity's progress dialog. It maps service states onto the activity's
 * obbStatus field: 2 while fetching or downloading, 1 when completed, and 0 on failure or an
 * unlisted state. When the service connects, it starts the dialog, builds a proxy, and registers
 * the activity's client stub messenger so that later callbacks arrive here.
 */
package com.elbetor.sickbricks;

import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public class KandIDownloaderClient implements IDownloaderClient {
    /**
     * Set only in onServiceConnected; there is no proxy before the service connects.
     */
    private IDownloaderService mRemoteService;
    private KandActivity activity;
    
    public KandIDownloaderClient(KandActivity act)
    {
    	activity=act;
    }
	
    public void onDownloadProgress(DownloadProgressInfo progress) {
    	// Multiplying by 100 before dividing keeps precision in the integer division. For example,
    	// 250 of 1000 bytes gives 25000 / 1000 = 25, which is passed on as 25.
    	float overallProgress=progress.mOverallProgress*100L/progress.mOverallTotal;
    	System.out.println("progress  "+overallProgress+"/100");
    	activity.UpdateProgressDialog((int)overallProgress);
    }

   

    /**
     * Updates the progress dialog and obbStatus from the downloader service state.
     */
    public void onDownloadStateChanged(int newState) {
    	System.out.println("service onDownloadStateChanged");
    	
    	
    	// Paused and connecting states leave obbStatus as it was. Only fetching, downloading,
    	// completed, failure and unlisted states change it.
    	switch (newState)
        {
        case IDownloaderClient.STATE_FETCHING_URL:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state fetching url");
        	activity.obbStatus=2;
        	
            
            break;
        case IDownloaderClient.STATE_CONNECTING:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state connecting");
            break;

        case IDownloaderClient.STATE_DOWNLOADING:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state downloading");
        	activity.obbStatus=2;

            break;
        case IDownloaderClient.STATE_COMPLETED:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state completed");
        	activity.UpdateProgressDialog(100);
        	activity.DismissProgressDialog();
        	activity.obbStatus=1;
        	break;
        // No breaks here: a network-setup failure falls through and prints every later pause
        // message before the break. Each pause state leaves the dialog open.
        case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state pause network setup failure");
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader pause state sdcard unavailable");
        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader pause network unavailable");
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader pause by request");
        	
            break;

        // Cancelled and failed fall through the later cases, so every failure case ends by
        // dismissing the dialog and setting obbStatus to 0.
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state Failed");
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state failed fetching url");
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader state failed unlicensed");
        	activity.DismissProgressDialog();
        	activity.obbStatus=0;
            break;
        // Any state not listed above is treated like a failure for obbStatus, but the dialog stays
        // open.
        default:
        	System.out.println("KandIDownloaderClient -----------------------> IDownloader default state="+newState);
        	activity.obbStatus=0;
            break;
            
        }
    	
    }

    /**
     * Creates the remote service proxy and passes the client messenger
     * back to the service so the client is notified of changes.
     */
    public void onServiceConnected(Messenger m) {
    	System.out.println("service connected");
    	
    	activity.StartProgressDialog("The House of the Dead: Overkill - The Lost Reels", 6, 0);
        // The proxy must exist before onClientUpdated, which gives the service the messenger of
        // the activity's client stub for its callbacks.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(activity.mDownloaderClientStub.getMessenger());
    }
}
