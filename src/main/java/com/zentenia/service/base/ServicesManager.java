package com.zentenia.service.base;

import android.widget.ImageView;

import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.app_photoeditor.activities.OnReplaceFragment;
import com.zentenia.panels.PanelManager;
import com.zentenia.service.BackgroundService;
import com.zentenia.service.LaunchService;
import com.zentenia.sticker.CropImageView;
import com.zentenia.sticker.FocusImageView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

/**
 * The services of the editor screen, one per action, so that every panel naming an action reaches
 * the same service. The queue holds the services whose result is applied, in the order they were
 * applied; their priority puts them before (high) or after (low) the stickers in the presets.
 */
public class ServicesManager {
    // Priorities from this one up are high
    public static final int PRIORITY_HIGH = 1;

    private static ServicesManager instance;
    private static final List<IService> services = new ArrayList<IService>();
    private static final List<IService> servicesQueue = new ArrayList<IService>();
    // The editor screen the services were created for
    private static PanelManager servicesPanelManager;
    private IService currentService;

    public static synchronized ServicesManager instance() {
        if (instance == null) instance = new ServicesManager();
        return instance;
    }

    /**
     * The service the action names, created on first use; null for an action no service has.
     */
    public IService getService(ChooseProcessingFragment chooseProcessing, OnReplaceFragment onReplaceFragment, ImageViewTouch imageView,
                               CropImageView cropImageView, ImageView backgroundImage, FocusImageView focusImageView,
                               PanelManager panelManager, String action, String actionGroup) {
        // Another panel manager is another editor screen: the old screen's services go
        if (panelManager != servicesPanelManager) {
            clear();
            servicesPanelManager = panelManager;
        }
        for (IService service : services) {
            if (service.getAction().equals(action)) {
                return service;
            }
        }

        IService service = null;
        if (action.equals("LaunchService")) {
            service = new LaunchService(chooseProcessing, onReplaceFragment, panelManager, action, actionGroup);
        } else if (action.equals("BackgroundService")) {
            service = new BackgroundService(chooseProcessing, imageView, panelManager, action, actionGroup);
        }
        if (service != null) {
            services.add(service);
        }
        return service;
    }

    public IService getCurrentService() {
        return currentService;
    }

    public void setCurrentService(IService service) {
        currentService = service;
    }

    /**
     * A service applied again moves to the end of the queue: it is in it once.
     */
    public void addToQueue(IService service) {
        servicesQueue.remove(service);
        servicesQueue.add(service);
    }

    public List<IService> getServicesQueueHighPriority() {
        List<IService> high = new ArrayList<IService>();
        for (IService service : servicesQueue) {
            if (service.getPriority() >= PRIORITY_HIGH) {
                high.add(service);
            }
        }
        return high;
    }

    public List<IService> getServicesQueueLowPriority() {
        List<IService> low = new ArrayList<IService>();
        for (IService service : servicesQueue) {
            if (service.getPriority() < PRIORITY_HIGH) {
                low.add(service);
            }
        }
        return low;
    }

    public static List<IService> getServices() {
        return services;
    }

    public static List<IService> getServicesQueue() {
        return servicesQueue;
    }

    /**
     * Nothing is applied any more; the services stay.
     */
    public static void clearServices() {
        servicesQueue.clear();
    }

    /**
     * The editor screen is gone: its services are cleared and dropped, and the next screen
     * starts without any.
     */
    public static synchronized void clear() {
        for (IService service : services) {
            service.clear();
        }
        services.clear();
        servicesQueue.clear();
        servicesPanelManager = null;
        if (instance != null) {
            instance.currentService = null;
        }
    }
}
