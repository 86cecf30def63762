/*
 * Registers the three SqlTypeAdapters factories with Gson. It checks that java.sql Date, Time and
 * Timestamp values serialise and parse back equal, and that a JSON null reads back as null.
 */
package sqladapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

public class SqlTypeAdaptersTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(SqlTypeAdapters.dateFactory)
            .registerTypeAdapterFactory(SqlTypeAdapters.timeFactory)
            .registerTypeAdapterFactory(SqlTypeAdapters.timestampFactory)
            .create();

    @Test
    public void roundTripsThroughGson() {
        // For these classes the factories must supply SqlDateAdapter and SqlTimeAdapter, not some
        // other adapter.
        assertTrue(gson.getAdapter(Date.class) instanceof SqlDateAdapter);
        assertTrue(gson.getAdapter(Time.class) instanceof SqlTimeAdapter);
        Date date = Date.valueOf("2020-01-02");
        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        Time time = Time.valueOf("13:45:30");
        assertEquals(time, gson.fromJson(gson.toJson(time), Time.class));
        // Timestamp has no instanceof check, so only its round trip is tested.
        Timestamp timestamp = Timestamp.valueOf("2020-01-02 13:45:30");
        assertEquals(timestamp, gson.fromJson(gson.toJson(timestamp), Timestamp.class));
        // The JSON literal null must come back as a null Date.
        assertEquals(null, gson.fromJson("null", Date.class));
    }
}
