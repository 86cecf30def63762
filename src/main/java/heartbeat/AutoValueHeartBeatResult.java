/*
 * Immutable implementation of HeartBeatResult holding a user-agent string and a list of used
 * dates, with value-based equality and a readable toString.
 */
package heartbeat;

import java.util.List;

final class AutoValueHeartBeatResult extends HeartBeatResult {
  private final String userAgent;
  private final List<String> usedDates;

  /**
   * Both arguments must be non-null, and userAgent is checked first; the list is kept as given.
   */
  AutoValueHeartBeatResult(String userAgent, List<String> usedDates) {
    if (userAgent == null) {
      throw new NullPointerException("Null userAgent");
    } else {
      this.userAgent = userAgent;
      if (usedDates == null) {
        throw new NullPointerException("Null usedDates");
      } else {
        this.usedDates = usedDates;
      }
    }
  }

  @Override
  public List<String> getUsedDates() {
    return this.usedDates;
  }

  @Override
  public String getUserAgent() {
    return this.userAgent;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else {
      // Any HeartBeatResult qualifies and is compared through its getters, so an instance of
      // another subclass can be equal too.
      if (o instanceof HeartBeatResult) {
        HeartBeatResult other = (HeartBeatResult) o;
        return this.userAgent.equals(other.getUserAgent()) && this.usedDates.equals(other.getUsedDates());
      }
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Mixes both field hashes with the multiplier 1000003. int overflow wraps, and objects that
    // are equal produce the same hash.
    int hash = 1000003 * (this.userAgent.hashCode() ^ 1000003) ^ this.usedDates.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    String agent = this.userAgent;
    String dates = this.usedDates.toString();
    StringBuilder sb = new StringBuilder(38 + agent.length() + dates.length());
    sb.append("HeartBeatResult{userAgent=");
    sb.append(agent);
    sb.append(", usedDates=");
    sb.append(dates);
    sb.append("}");
    return sb.toString();
  }
}
