package com.zentenia.service.base;

import android.widget.ImageView;

import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.app_photoeditor.activities.OnReplaceFragment;
import com.zentenia.panels.PanelManager;
import com.zentenia.sticker.CropImageView;
import com.zentenia.sticker.FocusImageView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

public class ServicesManager {
    private static ServicesManager instance;
    private static final List<IService> services = new ArrayList<IService>();
    private static final List<IService> servicesQueue = new ArrayList<IService>();
    private IService currentService;

    public static synchronized ServicesManager instance() {
        if (instance == null) instance = new ServicesManager();
        return instance;
    }

    public IService getService(ChooseProcessingFragment chooseProcessing, OnReplaceFragment onReplaceFragment, ImageViewTouch imageView,
                               CropImageView cropImageView, ImageView backgroundImage, FocusImageView focusImageView,
                               PanelManager panelManager, String action, String actionGroup) {
        return null;
    }

    public IService getCurrentService() {
        return currentService;
    }

    public void setCurrentService(IService service) {
        currentService = service;
    }

    public void addToQueue(IService service) {
        servicesQueue.add(service);
    }

    public List<IService> getServicesQueueHighPriority() {
        return new ArrayList<IService>();
    }

    public List<IService> getServicesQueueLowPriority() {
        return new ArrayList<IService>();
    }

    public static List<IService> getServices() {
        return services;
    }

    public static List<IService> getServicesQueue() {
        return servicesQueue;
    }

    public static void clearServices() {
        servicesQueue.clear();
    }

    public static void clear() {
        services.clear();
        servicesQueue.clear();
    }
}
