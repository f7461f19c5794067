// Stand-in for the Capacitor runtime's JSON array, handing on to org.json.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
