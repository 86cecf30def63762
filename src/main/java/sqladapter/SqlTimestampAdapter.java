/*
 * Gson adapter for java.sql.Timestamp. It delegates to whatever adapter the same Gson instance
 * uses for java.util.Date, so the text format follows that configuration.
 */
package sqladapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampAdapter extends TypeAdapter<Timestamp> {

  final static TypeAdapterFactory factory = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (type.getRawType() == Timestamp.class) {
        final TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
        return (TypeAdapter<T>) new SqlTimestampAdapter(dateTypeAdapter);
      }
      return null;
    }
  };

  private final TypeAdapter<Date> dateAdapter;

  private SqlTimestampAdapter(TypeAdapter<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override
  public Timestamp read(JsonReader reader) throws IOException {
    Date date = dateAdapter.read(reader);
    // Only the millisecond value carries over into the new Timestamp; a null from the delegate
    // stays null.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override
  public void write(JsonWriter writer, Timestamp value) throws IOException {
    // The Timestamp is passed to the delegate as its java.util.Date supertype.
    dateAdapter.write(writer, value);
  }
}
