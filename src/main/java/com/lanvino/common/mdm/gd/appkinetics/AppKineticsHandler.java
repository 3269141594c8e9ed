package com.lanvino.common.mdm.gd.appkinetics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lanvino.common.mdm.gd.exceptions.GDServiceException;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.util.Utils;

import java.util.Vector;

/**
 * All members are static, so callers never create an instance and no state is kept between calls.
 */
public class AppKineticsHandler {
    /**
     * Version string in four dotted numeric parts, for calls that do not ask for a specific
     * service version.
     */
    public static final String NOMINAL_SERVICE_VERSION = "1.0.0.0";
    private static final String LOG_TAG = AppKineticsHandler.class.getSimpleName();

    /**
     * Service method names are sent as plain strings, so spelling and case must match what the
     * provider expects.
     */
    public static final String METHOD_NAME_OPEN = "open";
    public static final String METHOD_NAME_SEND_EMAIL = "sendEmail";

    //GDSS constants:
    public static final int PROVIDER_TYPE_APP = 0;
    /**
     * Values for the type argument of getServiceProvidersFor.
     */
    public static final int PROVIDER_TYPE_SERVER = 1;
	
	
	/**
	 * Looks up the service providers for a specific service.
	 * Not implemented yet; always returns null.
	 * 
	 * @param service   Type {@link EGoodServiceIds}
	 * @param version   Type {@link String}
	 * @param type      provider type, one of PROVIDER_TYPE_*
	 * 
	 * @return Vector   of names that can provide the service.
	 */
	public static Vector getServiceProvidersFor(EGoodServiceIds service, String version, int type) {
		return null;
	}
	
	
	/**
	 * Sends a request to a specific application to invoke a method of a service.
	 * Not implemented yet; always returns null.
	 * 
	 * @param	appPackageId			Target application's package id.
	 * @param 	serviceName				Target application's GD service name.
	 * @param	serviceVersion			Target service version.
	 * @param	methodName				Target service method to be invoked.
	 * @param	methodParams			Object to be passed as argument of the invoked method.
	 * @param	returnSupportedVersions	Attachments passed along with the request.
	 * @return	String					Whether generic success or not.
	 * @throws	GDServiceException		Thrown whenever call cannot be forwarded.
	 */
    static String sendTo(String appPackageId, String serviceName, String serviceVersion, String methodName, Object methodParams,
            String[] returnSupportedVersions, GDICCForegroundOptions options) throws GDServiceException {
        return null;
    }	
	
    /**
     * Builds a dialog for choosing the application that opens the URL.
     * Not implemented yet; always returns null.
     */
    public static Dialog createDialogForBrowserHandler(Context context, String url)
            throws NoGoodServiceAppFoundException {
        return null;
    }

    /**
     * Builds a dialog for choosing the application that sends the email.
     * Not implemented yet; always returns null.
     */
    public static Dialog createDialogForMailHandler(Context context, GoodMailDescriptor goodEmail)
            throws NoGoodServiceAppFoundException {
        return null;
    }

    /**
     * Builds a dialog listing the service providers.
     * Not implemented yet; always returns null.
     */
    private static Dialog createProviderDialog(Context context, Vector gdServiceProviders,
            DialogInterface.OnClickListener dialogListener) throws NoGoodServiceAppFoundException {
        return null;
    }

    /**
     * Sends an open URL request to the chosen provider.
     * Not implemented yet; always returns null.
     */
    private static String sendOpenUrlRequestTo(Vector gdServiceProviders, int index, String url)
            throws GDServiceException {
        return null;
    }

    /**
     * Sends an email through the chosen provider.
     * Not implemented yet; always returns null.
     */
    private static String sendEmailTo(Vector gdServiceProviders, int index, GoodMailDescriptor goodEmailObject)
            throws GDServiceException {
        return null;
    }
    
	/**
	 * Builds a dialog that notifies the user that there are no GD service providers
	 * for the requested method.
	 * 
	 * @param	context	Context used to build the dialog.
	 */
    public static Dialog createNotFoundErrorDialog(Context context) {
        // The dialog gets only a message, with no title and no buttons. It stays cancelable by
        // default, so back or an outside touch closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The text is looked up by resource name, so the key must exist among the string
        // resources.
        final String notFoundText = Utils
                .getResourceString("tGoodNoAppKineticsHandlerFound");
        builder.setMessage(notFoundText);

        final AlertDialog alert = builder.create();

        // Returned without being shown; the caller decides when to show it.
        return alert;
    }
	
}
