/*
 * Reads moretv_cfg/moretv_config.xml from the app assets and copies the text of the first element
 * of each tag into ConfigStore. The main portal URL depends on the device: product strings
 * matching one of several markers select portalspecial, and all others select portalurl. Both
 * portal values are also stored separately as portal URLs 1 and 2. Any failure is caught and
 * printed, so settings already copied remain, and the rest keep their earlier values.
 */
package com.quadarix.modules;

import com.quadarix.tvapp.MoreTVWebActivity;
import com.quadarix.util.ProductInfo;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ConfigLoader {

	public static void load(){
		
		Document document;
		try {
			// MoreTVWebActivity.context must be set before load runs.
			InputStream in = MoreTVWebActivity.context.getResources().getAssets().open("moretv_cfg/moretv_config.xml");
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			document = builder.parse(in);
			// A missing tag makes item(0) null; the resulting NullPointerException ends the load
			// at that tag.
			ConfigStore.setOtaUrl((document.getElementsByTagName("otaapi").item(0)).getTextContent());
			ConfigStore.setLogUrl((document.getElementsByTagName("logurl").item(0)).getTextContent());
			ConfigStore.setDebug((document.getElementsByTagName("debug").item(0)).getTextContent());
			ConfigStore.setSerialNum((document.getElementsByTagName("SerialNum").item(0)).getTextContent());
			ConfigStore.setLoadUrl((document.getElementsByTagName("LoadUrl").item(0)).getTextContent());
			ConfigStore.setUseLocalAgentValue((document.getElementsByTagName("useLocalAgent").item(0)).getTextContent());
			ConfigStore.setUseLocalAgentBuffer((document.getElementsByTagName("useLocalAgentBuffer").item(0)).getTextContent());
			ConfigStore.setUseLocalUrlAgent((document.getElementsByTagName("useLocalUrlAgent").item(0)).getTextContent());
			
			 	        
			// The four values are joined with no separator, so a marker can match across a
			// boundary. For example, a model ending in "T" followed by a brand starting with "CL"
			// still contains "TCL".
			String productInfo = new StringBuilder().append(ProductInfo.getProductModel())
					.append(ProductInfo.getProductBrand())
					.append(ProductInfo.getProductDevice())
					.append(ProductInfo.getProductManufacturer())
					.toString();

			// The match is case-sensitive, which is why TCL is checked in both its upper-case and
			// lower-case forms.
			if (productInfo.contains("isense") || ProductInfo.getProductModel().contains("V818") ||
					productInfo.contains("ideatv") || productInfo.contains("TCL") || productInfo.contains("tcl")) {
				ConfigStore.setPortalUrl((document.getElementsByTagName("portalspecial").item(0)).getTextContent());
			} else {
				ConfigStore.setPortalUrl((document.getElementsByTagName("portalurl").item(0)).getTextContent());
			}
			
			// Both portal values are stored whatever the device choice above was.
			ConfigStore.setPortalUrl1((document.getElementsByTagName("portalurl").item(0)).getTextContent());
			ConfigStore.setPortalUrl2((document.getElementsByTagName("portalspecial").item(0)).getTextContent());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    
	}
	
}
