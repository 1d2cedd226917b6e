package co.garvirex.items;

/**
 * A listener interface that allows clients to listen for if all fields in
 * the checkout form have valid values.
 */
public interface OnCardFormValidListener {
  /**
   * Called when all fields have a valid value and when they become invalid again.
   * 
   * @param valid True if all fields have a valid value, false otherwise.
   */
  public void onCardFormValid(boolean valid);
}
