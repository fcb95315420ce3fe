/*
 * A thin pass-through that asks UpgradeNet for upgrade information using the stored Context and
 * returns its JSON reply unchanged.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.net.UpgradeNet;

import org.json.JSONObject;

public class UpgradeService {

    private Context context;


    public UpgradeService(Context context) {
        this.context = context;
    }

    public JSONObject upgrade() throws Exception {
        return UpgradeNet.upgrade(context);
    }

}
