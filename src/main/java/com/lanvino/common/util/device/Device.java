/*
 * Classifies the running Android device once, in the constructor, by matching the manufacturer and
 * model strings from Utils against fixed lists and storing the results as enum values. It creates
 * a Screen from the same Context first, because one model branch needs the pixel size; callers can
 * also read that Screen. The firmware, API level, brand and verbose model getters read Build
 * fields on each call instead of using the stored enums. isDeviceIdBuggy checks the stored model
 * against a set that the constructor fills as its last step.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.os.Build;

import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Device {
	private static final String	LOG_TAG	= "Device";

	/**
	 * Unknown is assigned when no name in the constructor's list matches, and a warning is logged.
	 */
	public enum EManufacturer {
		Acer, 
		Amazon, 
		Asus, 
		HTC, 
		LGE, 
		Motorola, 
		Samsung, 
		Sony, 
		Widefly, 
		ZTE,
		Xiaomi,
		Unknown
	}

	/**
	 * ModelsNeedSpeakerToggle is not a single device: the constructor assigns it to several razr,
	 * xt907, vertu ti and xt925 model strings. Unknown is the fallback when nothing matches.
	 */
	public enum EModel {
		AcerA501, 
		AsusTransformer,
		Dmp5000, 
		GoogleNexus4, 
		GoogleNexus5,
		GoogleNexus7, 
		GoogleNexus7_2013, 
		GoogleNexusOne,
		HtcOne, 
		KindleFire1stGen, 
		KindleFire2ndGen,
		KindleFireHD7_2ndGen, 
		KindleFireHD7_3rdGen, 
		KindleFireHD89_2ndGen,
		KindleFireHDX7_3rdGen, 
		KindleFireHDX89_3rdGen,
		ModelsNeedSpeakerToggle, 
		MotorolaMilestone, 
		Note3, 
		SamsungGalaxyNote8,
		SamsungGalaxyS1, 
		SamsungGalaxyS2, 
		SamsungGalaxyS3, 
		SamsungGalaxyS4,
		SamsungGalaxyTab4_80, 
		SamsungP3100, 
		SamsungP5110, 
		SamsungP7500, 
		SamsungP7510,
		SonyXperiaLT30P, 
		WideflyWF360, 
		Xoom2,
		Mi5,
		Unknown
	}

	private EManufacturer	_manufacturer;

	private EModel			_model;
	
	private Screen _screen;
	
	/**
	 * Built anew by each constructor call and holds only WideflyWF360.
	 */
	private Set<EModel> _deviceIdBuggyModels;

	public EManufacturer getManufacturer() {
		return _manufacturer;
	}

	public EModel getModel() {
		return _model;
	}
	
	public Screen getScreen(){
		return _screen;
	}

	/**
	 * Returns true only when the model resolved to WideflyWF360, so Unknown devices always report
	 * false.
	 */
	public boolean isDeviceIdBuggy() {
		return _deviceIdBuggyModels.contains(_model);
	}

	public Device(Context context) {
		// Created before model matching because the Nexus 7 branch reads the pixel dimensions from
		// it.
		_screen = new Screen(context);
		
		String manufacturer = Utils.getDeviceManufacturer();

		// Each test is a case-insensitive whole-string match, not a substring match, so "samsung"
		// matches Samsung but a longer string such as "Samsung Electronics" falls through to
		// Unknown.
		if (manufacturer.equalsIgnoreCase("Acer"))
			_manufacturer = EManufacturer.Acer;
		else if (manufacturer.equalsIgnoreCase("Amazon"))
			_manufacturer = EManufacturer.Amazon;
		else if (manufacturer.equalsIgnoreCase("Asus"))
			_manufacturer = EManufacturer.Asus;
		else if (manufacturer.equalsIgnoreCase("HTC"))
			_manufacturer = EManufacturer.HTC;
		else if (manufacturer.equalsIgnoreCase("LGE"))
			_manufacturer = EManufacturer.LGE;
		else if (manufacturer.equalsIgnoreCase("Motorola"))
			_manufacturer = EManufacturer.Motorola;
		else if (manufacturer.equalsIgnoreCase("Samsung"))
			_manufacturer = EManufacturer.Samsung;
		else if (manufacturer.equalsIgnoreCase("Widefly"))
			_manufacturer = EManufacturer.Widefly;
		else if (manufacturer.equalsIgnoreCase("zte"))
			_manufacturer = EManufacturer.ZTE;
		else if (manufacturer.equalsIgnoreCase("Xiaomi"))
			_manufacturer = EManufacturer.Xiaomi;
		else {
			_manufacturer = EManufacturer.Unknown;
			AndroidLog.w(LOG_TAG, manufacturer + ": add me to the manufacturers list");

		}

		// Lowercased with Locale.US so the lowercase literals below match whatever the device
		// locale is. Because the string is already lowercase, the equalsIgnoreCase tests with
		// mixed-case literals such as "KFOT" still match.
		String model = Utils.getDeviceModel().toLowerCase(Locale.US);

		// The first matching branch wins, and the tests mix contains, startsWith and exact
		// equality, so where a new entry goes in this chain changes which model a string resolves
		// to.
		if (model.contains("milestone"))
			_model = EModel.MotorolaMilestone;
		else if (model.contains("transformer"))
			_model = EModel.AsusTransformer;
		else if (model.contains("nexus 4"))
			_model = EModel.GoogleNexus4;
		else if (model.contains("nexus 5"))
			_model = EModel.GoogleNexus5;
		else if (model.contains("nexus 7"))
			if (_screen.getScreenHeightInPixels() < 1824 && _screen.getScreenWidthInPixels() < 1824)
				_model = EModel.GoogleNexus7;
			else
				_model = EModel.GoogleNexus7_2013;
		else if (model.indexOf("razr") > -1 || model.startsWith("xt907") || model.startsWith("vertu ti") || model.startsWith("xt925"))
			_model = EModel.ModelsNeedSpeakerToggle;
		else if (model.contains("gt-p7500"))
			_model = EModel.SamsungP7500;
		else if (model.contains("gt-p7510"))
			_model = EModel.SamsungP7510;
		else if (model.contains("gt-p5110"))
			_model = EModel.SamsungP5110;
		else if (model.contains("gt-p3100"))
			_model = EModel.SamsungP3100;
		else if (model.contains("a501"))
			_model = EModel.AcerA501;
		else if (model.contains("lt30p"))
			_model = EModel.SonyXperiaLT30P;
		else if (model.contains("dmp5000"))
			_model = EModel.Dmp5000;
		else if (model.equalsIgnoreCase("htc one"))
			_model = EModel.HtcOne;
		else if (model.contains("sm-n9005"))
			_model = EModel.Note3;
		else if (model.startsWith("gt-i9300") || model.startsWith("gt-i9305") || model.startsWith("gt-i9308") || model.startsWith("sch-i535") || model.startsWith("sch-i939")
				|| model.startsWith("sch-j021") || model.startsWith("sch-r530") || model.startsWith("sgh-i747") || model.startsWith("sgh-n035") || model.startsWith("sgh-n064")
				|| model.startsWith("sgh-t999") || model.startsWith("shv-e210") || model.startsWith("sph-l710"))
			_model = EModel.SamsungGalaxyS3;
		else if (model.startsWith("gt-i9500") || model.startsWith("gt-i9502") || model.startsWith("gt-i9505") || model.startsWith("gt-i9506") || model.startsWith("gt-i9508")
				|| model.startsWith("sch-i545") || model.startsWith("sch-i959") || model.startsWith("sch-r970") || model.startsWith("sgh-i337") || model.startsWith("sgh-m919")
				|| model.startsWith("sgh-n045") || model.startsWith("shv-e300") || model.startsWith("sph-l720"))
			_model = EModel.SamsungGalaxyS4;
		else if (model.startsWith("gt-i9000"))
			_model = EModel.SamsungGalaxyS1;
		else if (model.startsWith("gt-i9100"))
			_model = EModel.SamsungGalaxyS2;
		else if (model.startsWith("sgh-i467") || model.startsWith("gt-n51"))
			_model = EModel.SamsungGalaxyNote8;
		else if (model.equalsIgnoreCase("kfapwi") || model.equalsIgnoreCase("kfapwa"))
			_model = EModel.KindleFireHDX89_3rdGen;
		else if (model.equalsIgnoreCase("KFOT"))
			_model = EModel.KindleFire2ndGen;
		else if (model.equalsIgnoreCase("Kindle Fire"))
			_model = EModel.KindleFire1stGen;
		else if (model.equalsIgnoreCase("kfthwi") || model.equalsIgnoreCase("kfthwa"))
			_model = EModel.KindleFireHDX7_3rdGen;
		else if (model.equalsIgnoreCase("kfsowi"))
			_model = EModel.KindleFireHD7_3rdGen;
		else if (model.equalsIgnoreCase("kfjwa") || model.equalsIgnoreCase("kfjwi"))
			_model = EModel.KindleFireHD89_2ndGen;
		else if (model.equalsIgnoreCase("kftt"))
			_model = EModel.KindleFireHD7_2ndGen;
		else if (model.equalsIgnoreCase("xoom 2"))
			_model = EModel.Xoom2;	
		else if (model.equalsIgnoreCase("nexus one"))
			_model = EModel.GoogleNexusOne;
		else if (model.startsWith("sm-t330"))
			_model = EModel.SamsungGalaxyTab4_80;
		else if (model.equalsIgnoreCase("WF360"))
			_model = EModel.WideflyWF360;
		else if (model.equalsIgnoreCase("mi 5"))
			_model = EModel.Mi5;
		else {
			// An unmatched model is still stored and logged with its lowercased string, so it can
			// be added to the list above.
			_model = EModel.Unknown;
			AndroidLog.w(LOG_TAG, model + ": add me to the model list");
		}
		
		_deviceIdBuggyModels = new HashSet<EModel>();
		_deviceIdBuggyModels.add(EModel.WideflyWF360);
	}

	public String getFirmwareVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}
	
	public String getDeviceBrand() {
		return android.os.Build.BRAND;
	}
	
	/**
	 * Raw Build values with no normalization, for example "Nexus 5 [LGE]".
	 */
	public String getDeviceModelVerbose() {
		return android.os.Build.MODEL + " [" + android.os.Build.MANUFACTURER + "]";
	}	
}
