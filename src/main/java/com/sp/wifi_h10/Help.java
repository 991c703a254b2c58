/*
 * Shows a help screen of frequently asked questions in Japanese, Traditional Chinese or English,
 * chosen from the device locale. onCreate calls one of three builder methods. Each builder appends
 * its own lines to the shared str field, adding a line break after each. onCreate then hands the
 * finished text to the TextView as HTML, so the font color tags render. The builders only append,
 * so str must be cleared before one runs.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class Help extends Activity {

	/**
	 * Language and country codes of the current configuration locale, read in onCreate and used
	 * only to choose which help text to build.
	 */
	public String language;
	public String country;
	
	private Intent intent;
	private TextView tv;
	/**
	 * HTML text that the help methods build up; each builder appends to it rather than replacing
	 * it.
	 */
	public String str;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		// set background color
		View v = findViewById(R.id.scrollView1);
		v.setBackgroundColor(Color.GRAY);

		language = getResources().getConfiguration().locale.getLanguage();
		country  = getResources().getConfiguration().locale.getCountry();
		// Cleared first because every builder appends rather than assigns.
		str = "";

		// regionMatches compares only the first two characters, so an empty or one-letter language
		// code fails both tests and falls through to English.
		if (language.regionMatches(0, "ja", 0, 2)) {
			japanese_help();
		} else if (language.regionMatches(0, "zh", 0, 2) &&
				country.regionMatches(0, "TW", 0, 2)) {
			// Chinese text is used only for language zh together with country TW; any other zh
			// locale, such as zh with CN, gets English.
			chinese_help();
		} else {
			english_help();
		}
		tv = (TextView)findViewById(R.id.textView2);
		// Html.fromHtml turns the <br> and font tags into styled text; the plain array entries
		// carry no line breaks of their own.
		tv.setText(Html.fromHtml(str));
		
		intent = getIntent();
		
		// Returns the launching intent with RESULT_OK as this screen's result, which the caller
		// receives when the screen finishes.
		setResult(RESULT_OK, intent);
	}

	// FAQ in English
	public void english_help() {
		// Each entry becomes one displayed line and an empty string yields a blank line. The final
		// entry, starting with end, is a sentinel that stops the loop and is never shown.
		String helplist [] = {
		"Thank you very much for adopting Example Tech ",
		"product. Here are some suggestions for frequently",
		"asked questions. In addition, you can download ",
		"the user manual from our website for detail",
		"operation and you can use our online service for",
		"more support.",
		"<font color=\"#0000FF\">http://www.exampletech.example</font>",
		"",
		"<font color=\"#0000FF\">Can I change default IP address (192.168.49.73) ?</font>",
		"No, the default static IP address cannot be changed.",
		"",
		"<font color=\"#0000FF\">I cannot use the Internet after I connect to",
		" Wi-Fi H10. What happened ?</font>",
		"The Wi-Fi H10 device is a wireless network on its ",
		"own. When your WiFi device is connected to Wi-Fi H10,",
		"WiFi connection is dedicated for Wi-Fi H10 wireless.",
		"If you want to use your WiFi device to surf on the",
		"Internet or check e-mail while connecting Wi-Fi H10,",
		"“you can switch on Network Connection” function",
		"from the setup menu to re-connect to your usual",
		"network. For the detail setup, please refer to user",
		"manual of Wi-Fi H10.",
		"You can download user manual from our website.",
		"",
		"<font color=\"#0000FF\">I cannot play part of my songs, videos, and files.</font>",
		"Please make sure the device you use to connect",
		"Wi-Fi H10 can support your file formats.",
		"You can copy any file to the Wi-Fi H10, but the device",
		"you use to connect Wi-Fi H10 will only play or view",
		"the file formats it supports.",
		"There are some software applications to convert",
		"video files into different formats. You may want",
		"to convert the files into the formats compatible",
		"with your device before copying them to Wi-Fi H10.",
		"",
		"<font color=\"#0000FF\">I reformatted Wi-Fi H10 for my Mac by mistake.</font>",
		"If you reformatted Wi-Fi H10 by mistake, please",
		"return Wi-Fi H10 back to FAT32 format. After power",
		"on under NTFS format, the system will re-build the",
		"default folders and initial status.", "end" };
		
		int count = 0;
		
		// Stops at the first entry whose first three characters are end, so that sentinel must
		// stay last, and no text line may begin with those letters. An empty entry fails
		// regionMatches and is appended as a lone <br>. For example, the entries a, an empty
		// string and end add a<br><br> to str.
		while (!helplist[count].regionMatches(0, "end", 0, 3)) {
			str += helplist[count++];
			str += "<br>";
		}
	}

	// FAQ in Japanese
	public void japanese_help() {
		// Same layout as the English list: one line per entry, empty entries for spacing, and the
		// end sentinel last.
		String helplist [] = {
		"当社製品をご購入、及びにご利用いただき誠に",
		"ありがとうございます。よくお問い合わせいただ",
		"くFAQについての解答。",
		"また、当社のウェブサイトより、使用マニュアル",
		"をダウンロードして、詳細な使用方法をご覧頂け",
		"ます。",
		"ダウンロードのウェブサイトは下記の通りです。",
		"<font color=\"#0000FF\">http://www.exampletech.example</font>",
		"もしくは、サポート画面より、お問い合わせも",
		"可能です。", "",
		"<font color=\"#0000FF\">デフォルトのIPアドレス(192.168.49.73)は変更",
		"可能ですか？</font>",
		"デフォルトのIPアドレスの変更はできません。", "",
		"<font color=\"#0000FF\">Wi-Fi H10 接続後、インターネット接続ができない",
		"のはどうしてですか？</font>",
		"Wi-Fi H10 との接続時は、無線デバイスを共有の",
		"WiFi で使用しており、インターネットに接続でき",
		"ません。", "",
		"<font color=\"#0000FF\">一部の音楽ファイル、映像ファイルがどうして再",
		"生できないのですか？</font>",
		"SkyShareと接続するWi-Fi製品の対応ファイル形式",
		"を確認してください。お客様は全てのファイルを",
		"Wi-Fi H10 に移動可能ですが、Wi-Fi 製品の対応フ",
		"ァイル形式のみ再生可能です。",
		"他社のソフトウェアをご利用頂き、ファイル形式",
		"を変更する方法もございます。", "",
		"<font color=\"#0000FF\">SkyShareをアップル社 Mac のフォーマットに",
		"変更したら使用できない？</font>",
		"もし Wi-Fi H10 を誤って、Mac のフォーマットに",
		"変更した場合、FAT32 のフォーマットに再フォー",
		"マットしてください。その後、再度電源を入れる",
		"とファームウェアが初期設定の状態に戻ります。",
		"end" };

		int count = 0;

		// Same sentinel loop as in english_help, appending to whatever str already holds.
		while (!helplist[count].regionMatches(0, "end", 0, 3)) {
			str += helplist[count++];
			str += "<br>";
		  }
	}

	// FAQ in Chinese 
	public void chinese_help() {
		// Same layout as the other lists, with the end sentinel required as the last entry.
		String helplist [] = {
		"感謝您購買及使用Example Tech的產品。",
		"針對一些可能遇到的問題，請參考以下回答。",
		"另外，您可以由本公司的網站下載使用手冊，",
		"來了解產品的詳細操作，並可以在網站上進行",
		"相關問題的詢問。</font>",
		"<font color=\"#0000FF\">http://www.exampletech.example</font>", "",
		"<font color=\"#0000FF\">我可以改變預設的IP位址嗎 (192.168.49.73) ?</font>",
		"預設的IP位址無法改變。", "",
		"<font color=\"#0000FF\">為什麼在連結上 Wi-Fi H10 之後就無法使用網際",
		"網路 ?</font>",
		"當您所使用的 WiFi 裝置與 Wi-Fi H10 互相連結之後",
		"，WiFi 連線僅存在於您的 WiFi裝置與  Wi-Fi H10",
		"之間，並無對外部連結，故無法使用網際網路。",
		"若您想在連結 Wi-Fi H10 之後又同時可以上網及收發",
		"email，請於設定選單下選擇網路連線功能，",
		"Wi-Fi H10 將搜尋所在位置附近的網路訊號，提供您",
		"連線。詳細操作，請參考使用手冊。", "",
		"<font color=\"#0000FF\">為什麼部分的歌曲、影片、和檔案無法播放 ?</font>",
		"請確認您用來連結 Wi-Fi H10 的裝置可以支援該檔案",
		"格式。您可以儲存任何檔案於 SkyShare但是您所用",
		"來連結 Wi-Fi H10 的 WiFi 裝置僅能播放它所支援的",
		"檔案格式。市面上有一些軟體可以轉換檔案格式，",
		"或許您可以在使用前，先轉換檔案格式與您的裝置",
		"相容再儲存於 Wi-Fi H10。", "",
		"<font color=\"#0000FF\">不小心將 Wi-Fi H10 格式化成 Mac 格式，怎麼辦 ?</font>",
		"如果不小心將 Wi-Fi H10 格式化成Mac格式，請先還",
		"原為 FAT32 格式，之後開機，Wi-Fi H10 之韌體將",
		"自動重建預設之檔案夾及回復出廠之狀態。",
		"end" };

		int count = 0;

		// Same sentinel loop as the other builders.
		while (!helplist[count].regionMatches(0, "end", 0, 3)) {
		    str += helplist[count++];
		    str += "<br>";
		  }
	}
}
