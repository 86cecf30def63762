/*
 * Converts an HTML thread page into records separated by "<>": number, name with suffix, mail,
 * date, body, title and id. The first line supplies the title. Every other line is matched by one
 * of three patterns, chosen by whether it contains "mailto" and the empty "<b></b>" marker.
 * parseRow or parseBoldRow then pulls out the fields, splitting date from ID/HOST with datePattern
 * and taking the body after "<dd>".
 */
package app.parse;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlThreadParser {
  /**
   * For "2020/01/02(Thu) 12:34:56 ID:abc", group 1 is "2020/01/02(Thu) 12:34:56", group 2 is "
   * ID:" and group 3, used as the id, is "abc".
   */
  private Pattern datePattern = Pattern.compile("([0-9]+/[0-9]+/[0-9]+.*?[0-9][0-9]:[0-9][0-9]:[0-9][0-9])(.*?ID:|.*?HOST:)?([^ ]+)?");
  private Pattern bodyPattern = Pattern.compile("<dd>(.*)$");

  /**
   * Every field starts as "", so a line that no pattern matches keeps an empty number and is
   * skipped by parseThread.
   */
  class ParsedRow {
    String body = "";
    String number = "";
    String id = "";
    String mail = "";
    String name = "";
    String suffix = "";
    String date = "";

    ParsedRow() {
    }
  }

  private String stripLinks(String str) {
    // Removes anchor tags but keeps their link text.
    return str.replaceAll("<a href.*?>", "").replaceAll("</a>", "");
  }

  private ParsedRow parseRow(String line, Matcher matcher, Boolean hasSuffix) {
    ParsedRow parsedRow = new ParsedRow();
    parsedRow.number = matcher.group(1);
    parsedRow.mail = Objects.toString(matcher.group(2), "");
    parsedRow.name = matcher.group(3);
    if (hasSuffix.booleanValue()) {
      parsedRow.suffix = matcher.group(4);
    }
    // mailSuffixPattern has an extra group for text between the name and "<b></b>", which moves
    // the date text from group 4 to group 5.
    String dateText = matcher.group((hasSuffix.booleanValue() ? 1 : 0) + 4);
    if (!dateText.isEmpty()) {
      Matcher dateMatcher = this.datePattern.matcher(dateText);
      if (dateMatcher.find()) {
        parsedRow.date = dateMatcher.group(1);
        parsedRow.id = Objects.toString(dateMatcher.group(3), "");
      }
    }
    Matcher bodyMatcher = this.bodyPattern.matcher(line);
    if (bodyMatcher.find()) {
      parsedRow.body = stripLinks(bodyMatcher.group(1));
    }
    return parsedRow;
  }

  private ParsedRow parseBoldRow(String line, Matcher matcher) {
    ParsedRow parsedRow = new ParsedRow();
    parsedRow.number = matcher.group(1);
    parsedRow.mail = "";
    parsedRow.name = matcher.group(2);
    // boldPattern has no mail group. The suffix is wrapped so that name "foo" with group 3 "xyz"
    // joins as "foo</b>xyz<b>", putting the suffix text outside the bold name.
    parsedRow.suffix = "</b>" + matcher.group(3) + "<b>";
    Matcher dateMatcher = this.datePattern.matcher(matcher.group(4));
    if (dateMatcher.find()) {
      parsedRow.date = dateMatcher.group(1);
      parsedRow.id = Objects.toString(dateMatcher.group(3), "");
    }
    Matcher bodyMatcher = this.bodyPattern.matcher(line);
    if (bodyMatcher.find()) {
      parsedRow.body = stripLinks(bodyMatcher.group(1));
    }
    return parsedRow;
  }

  public String parseThread(String str) {
    Pattern titlePattern = Pattern.compile("<title>(.*?)</title>");
    Pattern mailSuffixPattern = Pattern.compile("<dt.*?>.*?([0-9]+).+?(?:\"mailto:(.+?)\">)?<b>(.*?)</b>(.*?)<b></b>(?:</font>|</a>)?(.*?)<dd>");
    Pattern mailPattern = Pattern.compile("<dt.*?>.*?([0-9]+).+?(?:\"mailto:(.+?)\">)?<b>(.*?)</b>(?:</font>|</a>)?(.*?)<dd>");
    Pattern boldPattern = Pattern.compile("<dt.*?>.*?([0-9]+).+?(?:<font.*?>)?<b>(.*?)</b>(.*?)<b></b>(?:</font>|</a>)?(.*?)<dd>");
    StringBuilder sb = new StringBuilder();
    String title = "";
    int i = 0;
    // i counts every line, the title line included, so the first post line is i == 2.
    for (String line : str.split("\n")) {
      // the first line carries the thread title
      if (++i == 1) {
        Matcher matcher = titlePattern.matcher(line);
        if (matcher.find()) {
          title = matcher.group(1);
        }
      } else {
        ParsedRow parsedRow = new ParsedRow();
        // Pattern choice: mailto with "<b></b>" uses mailSuffixPattern, mailto alone uses
        // mailPattern, "<b></b>" alone uses boldPattern, and anything else falls back to
        // mailPattern.
        if (line.contains("mailto")) {
          if (line.contains("<b></b>")) {
            Matcher matcher = mailSuffixPattern.matcher(line);
            if (matcher.find()) {
              parsedRow = parseRow(line, matcher, Boolean.TRUE);
            }
          } else {
            Matcher matcher = mailPattern.matcher(line);
            if (matcher.find()) {
              parsedRow = parseRow(line, matcher, Boolean.FALSE);
            }
          }
        } else if (line.contains("<b></b>")) {
          Matcher matcher = boldPattern.matcher(line);
          if (matcher.find()) {
            parsedRow = parseBoldRow(line, matcher);
          }
        } else {
          Matcher matcher = mailPattern.matcher(line);
          if (matcher.find()) {
            parsedRow = parseRow(line, matcher, Boolean.FALSE);
          }
        }
        if (!parsedRow.number.isEmpty()) {
          // The title is written only when a post is parsed from the line right after the title
          // line.
          if (i == 2) {
            sb.append(String.format("%s<>%s%s<>%s<>%s<>%s<>%s<>%s\n", parsedRow.number, parsedRow.name, parsedRow.suffix, parsedRow.mail, parsedRow.date, parsedRow.body, title, parsedRow.id));
          } else {
            // Later records keep the same seven fields with an empty title field, so field
            // positions stay the same.
            sb.append(String.format("%s<>%s%s<>%s<>%s<>%s<><>%s\n", parsedRow.number, parsedRow.name, parsedRow.suffix, parsedRow.mail, parsedRow.date, parsedRow.body, parsedRow.id));
          }
        }
      }
    }
    return sb.toString();
  }
}
