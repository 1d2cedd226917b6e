package co.garvirex.items;

/**
 * A listener interface that allows clients to receive updates about submission of the card form.
 */
public interface OnCardFormSubmitListener {
  /**
   * Called when the card form is submitted.
   */
  public void onCardFormSubmit();
}
