package app.core;

public class PrefixedStringFormatter extends TypeAdapter {
   @Override
   public String compute(Object object) {
      String value = object.toString();
      return MessageText.prefixFor(value) + " " + value;
   }

   public PrefixedStringFormatter(Object defaultWhenNull) {
      super(defaultWhenNull);
   }
}
