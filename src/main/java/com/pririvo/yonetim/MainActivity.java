/*
 * Hosts the Capacitor web bridge and makes the two custom plugins, CallerIdPlugin and
 * IzciFilePlugin, callable from the web layer.
 */
package com.pririvo.yonetim;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Eklentiler super.onCreate'ten (Bridge kurulmadan) önce kaydedilir
    registerPlugin(CallerIdPlugin.class);
    registerPlugin(IzciFilePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
