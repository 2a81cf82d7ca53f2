// Stand-in for the device's address lookup: the platform's geocoding service behind
// android.location.Geocoder, which Robolectric answers with nothing unless a test sets an answer.
// getFromLocation answers from the data the server stand-in's reverse geocoding uses
// (stubs/server/data/GeocodeAreas.json, through StubServer.area): the county or city whose seat is
// nearest, as the admin area, with the postal code of the seat's town; nothing farther out. The
// name is written as the device's geocoder writes it, 台 for 臺 (台中市), which the callers'
// own lookups expect. Every run applies it (src/test/resources/robolectric.properties).
import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<Address>();
        Map<String, Object> area = StubServer.area(latitude, longitude);
        if (area != null && maxResults > 0) {
            String name = ((String) area.get("name")).replace('臺', '台');
            Address address = new Address(Locale.TAIWAN);
            address.setCountryName("台灣");
            address.setCountryCode("TW");
            address.setAdminArea(name);
            address.setPostalCode((String) area.get("zip"));
            address.setAddressLine(0, "台灣" + name);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            found.add(address);
        }
        return found;
    }
}
