/*
 * Keeps a per-page access counter in a five-line text file and renders the totals as a span.
 * convert1 creates the file when missing, reads the total, the current date, today's and
 * yesterday's counts and the last visitor address, updates them, and writes all five lines back.
 * convert wraps it so that any I/O failure renders nothing.
 */
package com.solrirel.wiki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;

class Counter extends PluginSupport {

    /**
     * The counter file is named after the encoded page name, with ".count" appended, inside the
     * "counter" data directory.
     */
    public String convert1(WikiEngine we) throws IOException {
        File file = new File(we.getDataDir("counter"), (new StringBuffer())
                             .append(we.encode(we.page))
                             .append(".count")
                             .toString());
        // A new file starts with total 0, placeholder date "0" and an empty address.
        if (!file.exists()) {
            Writer w = new FileWriter(file);
            try {
                w.write("0\n0\n0\n0\n\n");
            } finally {
                w.close();
            }
        }
        String[] array = we.file(file);
        // Fewer than five lines means the file cannot be read as a counter, and the error ends up
        // in convert, which renders nothing.
        if (array.length < 5) {
            throw new IOException((new StringBuffer())
                                  .append(file)
                                  .append("invalid format.")
                                  .toString());
        }
        if (log.isDebugEnabled()) {
            log.debug(Arrays.asList(array));
        }
        int count = Integer.parseInt(array[0].trim());
        String today = array[1].trim();
        int today_count = Integer.parseInt(array[2].trim());
        int yesterday_count = Integer.parseInt(array[3].trim());
        String ip = array[4].trim();
        // A view is counted only when the address differs from the last recorded one and the
        // request is not an add, edit, preview or write, so repeated views from one address are
        // counted once in a row.
        if (!we.request.getRemoteAddr().equals(ip) &&
            !argCheck("add", we) &&
            !argCheck("edit", we) &&
            !argCheck("preview", we) &&
            !available("preview", we) &&
            !available("write", we)) {
            String date = MessageFormat.format("{0,date,yyyy/MM/dd}", we.now);
            // On the first counted view of a new date, today's count moves to yesterday and today
            // restarts at zero before being incremented.
            if (!date.equals(today)) {
                yesterday_count = today_count;
                today_count = 0;
                today = date;
            }
            count++;
            today_count++;
        }

        // The file is rewritten on every call, including uncounted ones, so the stored address
        // always becomes the current requester's.
        PrintWriter out = getWriter(file);
        try {
            out.println(count);
            out.println(today);
            out.println(today_count);
            out.println(yesterday_count);
            out.println(we.request.getRemoteAddr());
        } finally {
            // A write error is only logged, so the page still shows the counts held in memory.
            if (out.checkError()) {
                log.warn(new StringBuffer()
                         .append(file)
                         .append(" out failed(ignored).")
                         .toString());
            }
            out.close();
        }

        return new StringBuffer("<span class=\"counter\">Counter: ")
            .append(count)
            .append(", today: ")
            .append(today_count)
            .append(", yesterday: ")
            .append(yesterday_count)
            .append("</span>")
            .toString();
    }

    public String convert(WikiEngine we, String[] args) {
        try {
            // Any I/O failure is logged and turns into an empty string, so the page renders
            // without a counter.
            return convert1(we);
        } catch (IOException e) {
            log.warn(e);
            return "";
        }
    }
}
