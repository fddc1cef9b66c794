/*
 * An IntentService whose overrides only call the superclass and whose onHandleIntent does nothing.
 * Each started intent is queued, handled on a worker thread without effect, and the service then
 * stops.
 */
package com.dalsato.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

public class LoadfingerTemplateService extends IntentService {



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * The public no-argument constructor lets the system create the service, and the name passed
     * to super labels its worker thread.
     */
    public LoadfingerTemplateService(){
        super(LoadfingerTemplateService.class.getName());
    }



    @Override
    protected void onHandleIntent(Intent intent) {


    }
}
