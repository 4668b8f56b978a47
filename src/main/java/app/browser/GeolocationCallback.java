/*
 * The positive button of a geolocation prompt from an X5 page; its click answers the page's
 * pending request for the stored origin.
 */
package app.browser;

import android.content.DialogInterface;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;

// The geolocation prompt's positive button: the origin may use the location
public final class GeolocationCallback implements DialogInterface.OnClickListener {

    public final ChromeClient client;
    public final GeolocationPermissionsCallback callback;
    public final String origin;

    public GeolocationCallback(ChromeClient client, GeolocationPermissionsCallback callback, String origin) {
        this.client = client;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Allows the origin. The false third argument asks that the grant not be remembered beyond
        // this request.
        callback.invoke(origin, true, false);
    }
}
