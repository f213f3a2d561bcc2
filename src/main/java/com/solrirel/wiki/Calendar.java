/*
 * Renders an HTML table for one month in which each day links to a wiki page whose name is built
 * from a prefix, the year, the month and the day. convert picks the month and the prefix from
 * zero, one or two arguments, using isDateFormat, genDateText and genPrefixText. It then writes a
 * title row, a row of weekday labels taken from weekHeader, and one cell per day, padding the
 * first and last weeks with blank cells. The cmd field decides whether day links read or edit
 * their pages, and the Edit subclass switches it to edit.
 */
package com.solrirel.wiki;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

class Calendar extends PluginSupport {

    /**
     * Variant whose day cells always link to the edit command and add a refer parameter pointing
     * back at the day page.
     */
    static class Edit extends Calendar {
        Edit() {
            cmd = "edit";
        }
    }

    /**
     * Command placed in each day link; "read" makes days without a page plain bold text instead of
     * links.
     */
    String cmd = "read";
    // FIXME define a constant within languages.
    String weekHeader = (new StringBuffer())
        .append("\u65E5")
        .append(':')
        .append("\u6708")
        .append(':')
        .append("\u706B")
        .append(':')
        .append("\u6C34")
        .append(':')
        .append("\u6728")
        .append(':')
        .append("\u91D1")
        .append(':')
        .append("\u571F")
        .toString();

    //-- methods ----------------------------------------------------

    /**
     * @return a boolean value that expression the given text is formatted
     * as a date or not
     */
    boolean isDateFormat(String t, WikiEngine we) {
        // Only exactly six characters, all digits, count as a year and month, for example
        // "202403"; "2024-3" or "20243" fall through as a page prefix.
        if ((t.length() == 6) && we.preg.match("/^\\d+$/", t)) {
            return true;
        }
        return false;
    }

    /**
     * Formats the date as the same six-digit year-and-month text that isDateFormat accepts, so
     * both paths feed the same parsing further down.
     */
    String genDateText(Date dt, WikiEngine we) {
        Object[] opt = { dt };
        return MessageFormat.format("{0,date,yyyyMM}", opt);
    }

    /**
     * Removes one surrounding pair of double square brackets from the page name and adds a slash,
     * so "[[Diary]]" becomes "Diary/".
     */
    String genPrefixText(String hint, WikiEngine we) {
        return (new StringBuffer())
            .append(we.preg.substitute("s/^\\[\\[(.*)\\]\\]$/$1/", hint))
            .append("/")
            .toString();
    }

    public String convert(WikiEngine we, String[] args) {
        String date_str;
        String pre;
        String prefix;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Today's year, month and day are read from the engine's clock before the calendar is
        // reused for the shown month, and are used to mark today's cell.
        cal.setTime(we.now);
        cal.setLenient(true);
        int tyr = cal.get(java.util.Calendar.YEAR);
        int tmon = cal.get(java.util.Calendar.MONTH) + 1;
        int tday = cal.get(java.util.Calendar.DATE);

        // arguments parsing
        switch(args.length) {
        case 0:
            // no arguments. format {{calendar}}
            date_str = genDateText(we.now, we);
            pre = we.page;
            prefix = genPrefixText(pre, we);
            break;
        case 1:
            // A single argument is a month when it is six digits, and otherwise a page prefix for
            // the current month.
            if (isDateFormat(args[0], we)) {
                // 1st argument is formatted like "YYYYMM".
                date_str = args[0];
                pre = we.page;
                prefix = genPrefixText(pre, we);
            } else {
                // default format.
                date_str = genDateText(we.now, we);
                pre = args[0];
                prefix = (new StringBuffer())
                    .append(args[0])
                    .append('/')
                    .toString();
            }
            break;
        case 2:
            // The first argument is tested first, so when both arguments are six digits the first
            // is the month and the second is the prefix.
            if (isDateFormat(args[0], we)) {
                // 1st arg is formatted like "YYYYMM", 2nd is a prefix.
                date_str = args[0];
                pre = args[1];
                prefix = (new StringBuffer())
                    .append(args[1])
                    .append('/')
                    .toString();
            } else if (isDateFormat(args[1], we)) {
                // 1st arg is a prefix, 2nd is formatted like "YYYYMM".
                date_str = args[1];
                pre = args[0];
                prefix = (new StringBuffer())
                    .append(args[0])
                    .append('/')
                    .toString();
            } else {
                // Two arguments, neither shaped like a month: both are ignored and the current
                // page and month are used.
                date_str = genDateText(we.now, we);
                pre = we.page;
                prefix = genPrefixText(pre, we);
            }
            break;
        // Three or more arguments render nothing.
        default:    // over 3 arguments.
            return "";
        }

        log.debug(Arrays.asList(new String[] {
                "date_str", date_str,
                "pre", pre,
                "prefix", prefix }));

        // An empty command falls back to read so the link building below always has a command.
        if (empty(cmd)) cmd = "read";
        prefix = we.stripHtmlTag(prefix); // for security
        // The first four digits are the year and the rest the month, so "202403" gives year 2024
        // and month 3.
        int yr = Integer.parseInt(date_str.substring(0, 4));
        int mon = Integer.parseInt(date_str.substring(4));
        boolean other_month = (yr != tyr) || (mon != tmon);
        // Clearing drops the time fields left over from the current date, so only the year, month
        // and first day set below decide the weekday and month length.
        cal.clear();
        cal.set(java.util.Calendar.YEAR, yr);
        // java.util.Calendar months start at zero, so March is stored as 2.
        cal.set(java.util.Calendar.MONTH, mon - 1);
        cal.set(java.util.Calendar.DATE, 1);
        String prefix_url;
        // A prefix that is neither a WikiName nor a bracket name is wrapped in double square
        // brackets before URL encoding, so the title link names a page.
        if (!we.preg.match((new StringBuffer())
                           .append("/^((")
                           .append(we.wikiName)
                           .append(")|(")
                           .append(we.bracketName)
                           .append("))$/")
                           .toString(), pre)) {
            prefix_url = (new StringBuffer())
                .append("[[")
                .append(pre)
                .append("]]")
                .toString();
        } else {
            prefix_url = pre;
        }
        prefix_url = we.urlEncode(prefix_url);
        pre = we.stripBracket(pre);
        StringBuffer ret = new StringBuffer(300)
            .append((new StringBuffer())
                    .append("<table class=\"style_calendar\" ")
                    .append("cellspacing=\"1\" width=\"150\" border=\"0\">\n")
                    .append("<tr><td align=\"middle\" class=\"style_td_caltop\" ")
                    .append("colspan=\"7\">\n")
                    .append("<div class=\"small\" style=\"text-align:center\">")
                    .append("<strong>")
                    .append(PluginSupport.zp(yr, 4))
                    .append('.')
                    .append(PluginSupport.zp(mon, 2))
                    .append(" (")
                    .append(cmd)
                    .append(") </strong><br />[<a href=\"")
                    .append(we.script)
                    .append('?')
                    .append(prefix_url)
                    .append("\">")
                    .append(htmlspecialchars(pre))
                    .append("</a>]</div>\n</td></tr>\n<tr>")
                    .toString());
        // The header text is split on ':' into seven labels, one header cell each, in
        // Sunday-to-Saturday order to match the column index wday.
        String[] weeklabels = we.explode(':', weekHeader);
        for (int i = 0; i < weeklabels.length; i++) {
            String label = weeklabels[i];
            ret.append((new StringBuffer())
                       .append("<td align=\"middle\" ")
                       .append("class=\"style_td_week\">\n<div ")
                       .append("class=\"small\" style=\"text-align:center\">")
                       .append("<strong>")
                       .append(label)
                       .append("</strong></div></td>\n")
                       .toString());
        }
        ret.append("</tr><tr>");

        // Number of days in the shown month, for example 29 for February 2024.
        int days = cal.getActualMaximum(java.util.Calendar.DATE);
        // DAY_OF_WEEK is 1 for Sunday, so wday runs from 0 for Sunday to 6 for Saturday and equals
        // the column of the first day.
        int wday = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        boolean fweek = true;
        String dtPrefix = (new StringBuffer())
            .append(PluginSupport.zp(yr, 4))
            .append(".")
            .append(PluginSupport.zp(mon, 2))
            .toString();
        for (int day = 1; day <= days; day++) {
            // Page name for the day, for example prefix "Diary/" with March 5, 2024 gives
            // "Diary/2024.03.05".
            String name = (new StringBuffer())
                .append(prefix)
                .append(dtPrefix)
                .append(".")
                .append(PluginSupport.zp(day, 2))
                .toString();
            String page, page_url;
            page_url = we.urlEncode(page = (new StringBuffer())
                                    .append("[[")
                                    .append(name)
                                    .append("]]")
                                    .toString());
            String link, refer = "";
            if ("edit".equals(cmd)) {
                refer = (new StringBuffer())
                    .append("&amp;refer=")
                    .append(page_url)
                    .toString();
            }
            // In read mode a day without a page shows only its number; every other case links to
            // the command with the day page.
            if ("read".equals(cmd) && !we.isPage(page)) {
                link = (new StringBuffer())
                    .append("<strong>")
                    .append(day)
                    .append("</strong>")
                    .toString();
            } else {
                link = (new StringBuffer())
                    .append("<a href=\"")
                    .append(we.script)
                    .append("?cmd=")
                    .append(cmd)
                    .append("&amp;page=")
                    .append(page_url)
                    .append(refer)
                    .append("\" title=\"")
                    .append(htmlspecialchars(name))
                    .append("\"><strong>")
                    .append(day)
                    .append("</strong></a>")
                    .toString();
            }
            // Before the first day only, wday blank cells shift day 1 into its weekday column; a
            // month starting on Wednesday (wday 3) gets three blanks.
            if (fweek) {
                for (int i = 0; i < wday; i++) {
                    ret.append((new StringBuffer())
                               .append("<td align=\"center\" ")
                               .append("class=\"style_td_blank\">")
                               .append("&nbsp;</td>\n")
                               .toString());
                }
                fweek = false;
            }
            // Each Sunday but day 1 starts a new table row; the header row's break already opened one.
            if (wday == 0 && day > 1) {
                ret.append("</tr><tr>\n");
                // TODO add a name label
            }

            String tdc;
            // Only the cell whose year, month and day match the engine's clock is styled as today;
            // other cells are styled by weekday column.
            if (!other_month && (day == tday) && (mon == tmon) && (yr == tyr)) {
                // today
                tdc = "style_td_today";
            } else {
                switch(wday) {
                case 0:
                    tdc = "style_td_sun";
                    break;
                case 6:
                    tdc = "style_td_sat";
                    break;
                default:
                    tdc = "style_td_day";
                    break;
                }
            }
            ret.append((new StringBuffer())
                       .append("<td align=\"center\" ")
                       .append("class=\"")
                       .append(tdc)
                       .append("\"><span class=\"small\">")
                       .append(link)
                       .append("</span></td>\n")
                       .toString());
            // The column index wraps from Saturday back to Sunday, which triggers the row break on
            // the next day.
            wday++;
            wday %= 7;
        }
        // Fills the last week to seven cells: 30 days starting on Wednesday end with wday 5, so
        // the loop adds blanks for columns 5 and 6; when wday is 0 the last row is already full
        // and nothing is added.
        if (wday > 0) {
            while(wday++ < 7) {
                ret.append((new StringBuffer())
                           .append("<td align=\"center\" ")
                           .append("class=\"style_td_blank\">")
                           .append("&nbsp;</td>\n")
                           .toString());
            }
        }
        return new String(ret.append((new StringBuffer())
                                     .append("  </tr>\n")
                                     .append("</table>\n")
                                     .toString()));
    }
}
