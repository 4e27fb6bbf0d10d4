/*
 * Exposes palm operations to JavaScript as a Capacitor plugin, delegating each to a handler built
 * in load() from this plugin and its activity. Commands such as initCamera or startEnroll resolve
 * once the handler method returns, while saving, deleting, clearing, adding users and imports pass
 * the call on for the handler to settle. Imports first open a system picker and forward the chosen
 * URI from the activity callback.
 */
package com.example.palmaardemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PalmAar960")
public class PalmAar960Plugin extends Plugin {

    /**
     * Assigned in load(); every plugin method uses it.
     */
    private PalmAar960Handler handler;

    @Override
    public void load() {
        handler = new PalmAar960Handler(this, getActivity());
    }

    /**
     * Gives the handler, which holds this plugin, a way to push named events to JavaScript
     * listeners.
     */
    public void emitEvent(String eventName, JSObject data) {
        notifyListeners(eventName, data);
    }

    @PluginMethod
    public void initCamera(PluginCall call) {
        // Resolves with no data right after the handler method returns.
        handler.initCamera();
        call.resolve();
    }

    @PluginMethod
    public void startIdentify(PluginCall call) {
        handler.startIdentify();
        call.resolve();
    }

    @PluginMethod
    public void stopIdentify(PluginCall call) {
        handler.stopIdentify();
        call.resolve();
    }

    @PluginMethod
    public void isSdkReady(PluginCall call) {
        JSObject ret = new JSObject();
        // Replies with an object of the form {"ready": true|false}.
        ret.put("ready", handler.isSdkReady());
        call.resolve(ret);
    }

    @PluginMethod
    public void startEnroll(PluginCall call) {
        handler.startEnroll();
        call.resolve();
    }

    @PluginMethod
    public void cancelEnroll(PluginCall call) {
        handler.cancelEnroll();
        call.resolve();
    }

    @PluginMethod
    public void saveEnroll(PluginCall call) {
        String name = call.getString("name");
        // A missing or empty name is rejected here, so the handler only sees non-empty names.
        if (name == null || name.isEmpty()) {
            call.reject("Name is required");
            return;
        }

        handler.saveEnroll(name, call);
    }

    @PluginMethod
    public void deletePalmUser(PluginCall call) {
        // A missing regId becomes "" and is still passed on.
        String regId = call.getString("regId", "");
        handler.deletePalmUser(regId, call);
    }

    @PluginMethod
    public void clearAllUsers(PluginCall call) {
        handler.clearAllUsers(call);
    }

    @PluginMethod
    public void addUsersFromApi(PluginCall call) {
        JSArray users = call.getArray("users");
        // Only an absent array is rejected; an empty one goes through.
        if (users == null) {
            call.reject("users required");
            return;
        }

        handler.addUsersFromApi(users, call);
    }

    @PluginMethod
    public void importFeature(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The string must match the callback method's name, which receives this same call.
        startActivityForResult(call, intent, "handleImportFeatureResult");
    }

    @ActivityCallback
    private void handleImportFeatureResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        // Any non-OK result code or a result without a URI ends in rejection.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
            Uri uri = result.getData().getData();
            handler.importFeatureFile(uri, call);
        } else {
            call.reject("File selection cancelled");
        }
    }

    @PluginMethod
    public void importFeatureFolder(PluginCall call) {
        // The folder picker takes no type filter, unlike the single-file import.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(call, intent, "handleImportFeatureFolderResult");
    }

    @ActivityCallback
    private void handleImportFeatureFolderResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
            Uri treeUri = result.getData().getData();
            handler.importFeatureFolder(treeUri, call);
        } else {
            call.reject("Folder selection cancelled");
        }
    }
}
