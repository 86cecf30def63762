/*
 * Gson adapter that writes java.sql.Date as text in the pattern MMM d, yyyy and parses it back,
 * mapping JSON null to null both ways. read and write are synchronized because they share one
 * SimpleDateFormat, which keeps mutable state while parsing and formatting.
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
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlDateAdapter extends TypeAdapter<Date> {

  /**
   * Matches only when getRawType() is exactly java.sql.Date. Any other type gets null, so Gson
   * keeps looking.
   */
  final static TypeAdapterFactory factory = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      return type.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
    }
  };

  /**
   * Month names and the time zone come from the defaults at construction, so parsed values fall at
   * midnight of that day in that zone.
   */
  private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateAdapter() {
  }

  @Override
  public synchronized Date read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return null;
    }
    try {
      long millis = dateFormat.parse(reader.nextString()).getTime();
      return new Date(millis);
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override
  public synchronized void write(JsonWriter writer, Date value) throws IOException {
    writer.value(value == null ? null : dateFormat.format(value));
  }
}
