// Stand-in for the Capacitor runtime's permission state of an alias.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED
}
