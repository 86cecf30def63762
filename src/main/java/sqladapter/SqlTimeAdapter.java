/*
 * Gson adapter for java.sql.Time that uses a 12-hour pattern with an AM/PM marker, e.g. 03:15:00
 * PM for 15:15, and maps JSON null to null. Both methods are synchronized around the one shared
 * SimpleDateFormat.
 */
package sqladapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class SqlTimeAdapter extends TypeAdapter<Time> {

  /**
   * Matches only when getRawType() is exactly java.sql.Time. Other types get null.
   */
  final static TypeAdapterFactory factory = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      return type.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeAdapter() : null;
    }
  };

  private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeAdapter() {
  }

  @Override
  public synchronized Time read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return null;
    }
    try {
      // With no date in the pattern, parsing lands on the epoch day in the default time zone, and
      // Time keeps those milliseconds.
      Date d = timeFormat.parse(reader.nextString());
      return new Time(d.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override
  public synchronized void write(JsonWriter writer, Time value) throws IOException {
    writer.value(value == null ? null : timeFormat.format(value));
  }
}
