package sqladapter;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Type adapters for classes in the {@link java.sql} package.
 */
public final class SqlTypeAdapters {

  /**
   * Factory for {@link java.sql.Date} type adapter.
   */
  public static TypeAdapterFactory dateFactory;
  /**
   * Factory for {@link java.sql.Time} type adapter.
   */
  public static TypeAdapterFactory timeFactory;
  /**
   * Factory for {@link java.sql.Timestamp} type adapter.
   */
  public static final TypeAdapterFactory timestampFactory;
  /**
   * Token for {@link java.sql.Date} class.
   */
  public static DefaultDateTypeAdapter.DateType<? extends java.util.Date> dateToken;
  /**
   * Token for {@link Timestamp} class.
   */
  public static DefaultDateTypeAdapter.DateType<? extends java.util.Date> timestampToken;
  /**
   * Indicates if {@code java.sql} classes are available in the runtime
   */
  public static final boolean sqlAvailable;

  static {
    // Probes for java.sql. On runtimes without it, every token and factory stays null.
    boolean tmpSqlAvailable = false;
    try {
      Class.forName("java.sql.Date");
      tmpSqlAvailable = true;
    } catch (ClassNotFoundException ignored) {
    }
    // Both branches assign every field, and the final ones must be assigned exactly once.
    sqlAvailable = tmpSqlAvailable;
    // Callers must check sqlAvailable before using any field, or they get null.
    if (sqlAvailable) {
      dateToken = new DefaultDateTypeAdapter.DateType<java.sql.Date>(Date.class) {
        @Override
        protected Date deserialize(java.util.Date date) {
          return new Date(date.getTime());
        }
      };
      timestampToken = new DefaultDateTypeAdapter.DateType<Timestamp>(Timestamp.class) {
        @Override
        protected Timestamp deserialize(java.util.Date date) {
          return new Timestamp(date.getTime());
        }
      };
      dateFactory = SqlDateAdapter.factory;
      timeFactory = SqlTimeAdapter.factory;
      timestampFactory = SqlTimestampAdapter.factory;
    } else {
      dateToken = null;
      timestampToken = null;
      dateFactory = null;
      timeFactory = null;
      timestampFactory = null;
    }
  }
}
