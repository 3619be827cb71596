/*
 * Returns android.os.Build identity strings with every space removed, so a model "Box Model X"
 * comes back as "BoxModelX".
 */
package com.quadarix.util;

import android.os.Build;

public class ProductInfo {

        /**
         * 设备固件的产品，制造商等
         */
        public static String getProductBrand() {
                return Build.BRAND.replace(" ", "");
        }
        public static String getProductDevice() {
                return Build.DEVICE.replace(" ", "");
        }

        public static String getProductVersion() {
                return Build.DISPLAY.replace(" ", "");
        }

        public static String getProductManufacturer() {
                return Build.MANUFACTURER.replace(" ", "");
        }

        public static String getProductModel() {
                return Build.MODEL.replace(" ", "");
        }
        
        public static String getProductSerial(){
        	// Build.SERIAL exists only from API 9 (GINGERBREAD), so older devices get the fixed
        	// "unknow". The serial is not stripped of spaces.
        	return Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD?Build.SERIAL:"unknow";
        }
        
}
