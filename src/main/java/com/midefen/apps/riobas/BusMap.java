package com.midefen.apps.riobas;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class BusMap extends Activity {
	static View buttona;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busmap);
		buttona = findViewById(R.id.buttona);
		// The button downloads and installs the update that the query below finds.
		buttona.setOnClickListener(v -> new UpdateApp(this, this, false, "riobas.apk"));
		new UpdateApp(this, this, true, "riobas.apk");
	}
}
