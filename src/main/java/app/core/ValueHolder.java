package app.core;

public interface ValueHolder {

  StoredValue get();

  void set(StoredValue value);

  long getTimestamp();
}
