package tw.gov.prisalin.callservice.services.entities;

import android.os.Handler;

import java.io.Serializable;

/**
 * Activity中參數是傳遞Handler的類別 統一實作Serializable
 */
public class BaseHandler extends Handler implements Serializable {
	
}
