package com.elsavio.androiddialer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.elsavio.dialer.R;

/**
 * 显示关于页
 */
public class AboutActivity extends Activity{
	private String versionName;
	private TextView aboutText;
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Runs after super so the exit animation applies to the finishing activity.
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.anim_in,R.anim.anim_out);
		setContentView(R.layout.activity_about);
		
		// 获得app版本号
		try{
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		
		// 显示版本号和应用名称
		String appName = getString(R.string.app_name);
		String aboutContent = getString(R.string.about_page);
		// The about_page text holds the literal 1.0.0 and WelrarelDialer as placeholders; they are
		// swapped for the installed version name and the app_name string.
		aboutContent = aboutContent.replace("1.0.0", versionName);
		aboutContent = aboutContent.replace("WelrarelDialer", appName);
		aboutText = findViewById(R.id.about_text);
		aboutText.setText(aboutContent);
	}
	
}
