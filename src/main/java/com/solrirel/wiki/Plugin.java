/*
 * Contract for plugins: setup, POST handling and inline rendering.
 */
package com.solrirel.wiki;

import java.util.Map;

import javax.servlet.ServletContext;

interface Plugin
{
    void init(ServletContext con);
    Map action(WikiEngine we);
    String convert(WikiEngine we, String[] args);
}
