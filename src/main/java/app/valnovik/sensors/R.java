package app.valnovik.sensors;

public final class R {
  private R() {}
}
