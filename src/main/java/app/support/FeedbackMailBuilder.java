/*
 * Builds an email Intent for user feedback. Fluent setters store the recipient, subject and body,
 * which can be set in any order. buildIntent then turns them into an ACTION_SENDTO intent whose
 * text ends with a block of device, app and locale details, computed anew on each build.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public class FeedbackMailBuilder {

  private String body = "";
  private String subject;
  private String recipient;
  private String[] bccList;
  private String[] ccList;
  private Context context;

  public FeedbackMailBuilder(Context context) {
    this.context = context;
  }

  private String buildDeviceInfo() {
    Locale locale = Locale.getDefault();
    // Nine %s slots are filled in order: model, build ID, Android release, app name, language,
    // lowercased country, version name, version code and channel label.
    String fmt = "----\nアプリの実行環境\nDevice: %s %s\nAndroid: %s\nApp: %s\nLocale: %s-%s\nVersion: %s\nBuild:%s\nAppSite:%s\n\n\n** どんなときに発生したか可能ならご記入ください。 **\n\n----\ndocomo auのメールアドレスをご利用の方は迷惑メールフィルターの設定をご確認ください。\nフィルターで返信メールが届かないことがあります。\n";
    return String
        .format(fmt, Build.MODEL, Build.ID, Build.VERSION.RELEASE, AppUtil.getAppName(this.context),
            locale.getLanguage(), locale.getCountry().toLowerCase(),
            AppUtil.getVersionName(this.context),
            AppUtil.getVersionCode(this.context), this.getChannelName());
  }

  private String getChannelName() {
    // The edition check picks which of the two channel labels fills the last slot.
    return AppUtil.isOriginalEdition(this.context) ? "OriginalSite" : "Amazon";
  }

  public FeedbackMailBuilder setBody(String body) {
    this.body = body;
    return this;
  }

  public Intent buildIntent() {
    Intent emailIntent = new Intent();
    emailIntent.setAction(Intent.ACTION_SENDTO);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.recipient});
    emailIntent.putExtra(Intent.EXTRA_CC, this.ccList);
    emailIntent.putExtra(Intent.EXTRA_BCC, this.bccList);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
    // The text is a blank line, the body, two newlines, then the device block; without a setBody
    // call the body is the empty string.
    emailIntent.putExtra(Intent.EXTRA_TEXT, "\n" + this.body + "\n\n" + this.buildDeviceInfo());
    // A bare mailto: URI limits ACTION_SENDTO to apps that handle email.
    emailIntent.setData(Uri.parse("mailto:"));
    return emailIntent;
  }

  public FeedbackMailBuilder setSubject(String subject) {
    this.subject = subject;
    return this;
  }

  public FeedbackMailBuilder setRecipient(String recipient) {
    this.recipient = recipient;
    return this;
  }
}
