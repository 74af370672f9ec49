/*
 * Builds the display texts of the ROM library: the help message, a ROM's information block,
 * human-readable sizes and last-played days. getInformationText combines the others, so the date
 * form and the relative-day text appear together in one line.
 */
package com.dormevex.utils;

import android.content.Context;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

import java.text.DateFormat;
import java.util.Date;

/**
 * Texts of the ROM library: help, ROM information, sizes and last-played days.
 */
public class TextFormatter {
    /**
     * Made once per formatter from the context's locale and user date settings, then reused for
     * every information text.
     */
    private final DateFormat mDateFormat;

    public TextFormatter(Context context) {
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    public String getHelpText(Context context) {
        String appName = EnvironmentMan.getAppName(context);
        return String.format(context.getString(R.string.msg_help), appName, FileNameMan.BASE_PATH);
    }

    public String getInformationText(Context context, RomInfo.Item item) {
        // The item's sub information is filled before any of its fields are read below.
        item.fillSubInfo(context);
        // A lastPlayed of 0 means never played; otherwise the date is followed by the relative
        // text in brackets.
        String lastPlayed = item.lastPlayed == 0 ? context.getString(R.string.title_romlist_never_played)
                : mDateFormat.format(new Date(item.lastPlayed)) + " (" + getLastPlayedText(context, item) + ")";
        return String.format(context.getString(R.string.msg_format_romlist_rom_info),
                item.name, item.file.getPath(), EmuEngine.getTypeName(item.romType),
                getSizeText(item.size), lastPlayed);
    }

    // 1023 bytes is "1023 B", 2048 "2.0 KB", 3 * 1024 * 1024 "3.0 MB"
    public static String getSizeText(long size) {
        // The KB and MB texts use String.format with the default locale, so the decimal separator
        // follows it; 1048575 bytes is 1023.999 KB and rounds to "1024.0 KB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        }
        return String.format("%.1f MB", size / (1024.0 * 1024.0));
    }

    public static String getLastPlayedText(Context context, RomInfo.Item item) {
        // A negative day count means never played and 0 means today; any other count, such as 3,
        // fills the format string's "days ago" slot.
        if (item.lastPlayedDay < 0) {
            return context.getString(R.string.title_romlist_never_played);
        } else if (item.lastPlayedDay == 0) {
            return context.getString(R.string.title_romlist_today);
        }
        return String.format(context.getString(R.string.title_romlist_format_days_ago), item.lastPlayedDay);
    }
}
