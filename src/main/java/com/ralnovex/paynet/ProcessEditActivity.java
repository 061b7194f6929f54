/*
 * Adds a shopping cart and tip handling to the transaction edit screen used for processing
 * payments. A product passed in through the "loadEntity" extra is merged into the cart. Every cart
 * change rewrites the amount field from the item totals and turns manual typing of the amount off
 * or on. Submitting runs the offline check and validation, then an optional manual-transaction
 * warning, then an optional tip prompt, before the subclass's submitProcessTransaction. The cart
 * travels in toHash/fromHash under "cartProducts", and saveShoppingCartInfo stores and syncs each
 * item once a transaction key exists.
 */
package com.ralnovex.paynet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.activity.CartListActivity;
import com.ralnovex.paynet.activity.ConfirmTransactionActivity;
import com.ralnovex.paynet.entity.CartProduct;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.entity.EntityBase;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.entity.TransactionBase;
import com.ralnovex.paynet.util.GenericCallbackListener;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ProcessEditActivity extends TransactionEditActivity implements CartListenerActivity {
    /**
     * Cart items in insertion order. The positions passed to the cart callbacks are indexes into
     * this list.
     */
    ArrayList<CartProduct> cartProducts = null;
    /**
     * Stays null until continueWithTip sets it. It is sent as "Tip" in the process hash and the
     * demo object either way.
     */
    String tipAmount = null;

    private void resetCartList() {
        cartProducts = new ArrayList<CartProduct>();
    }

    @Override
    public CartProduct getCartItem(int id) {
        // The id is a list position, not a product id, so a value outside the list throws
        // IndexOutOfBoundsException.
        return cartProducts.get(id);
    }

    @Override
    public int getNumItemsInCart() {
        return cartProducts.size();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_process:
                break;
            // When the cart is empty there is no break here, so control falls through to default
            // and the superclass handles the item.
            case R.id.menu_products:
                if (getNumItemsInCart() > 0) {
                    startActivity(CartListActivity.class);
                    break;
                }
            default:
                retVal = super.onOptionsItemSelected( item );
                break;
        }
        return retVal;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the cart list exists from the very start of creation.
        resetCartList();
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A loaded entity takes precedence, and the tip branch runs only when no "loadEntity"
        // extra was passed.
        if (extras != null && extras.containsKey("loadEntity")) {
            EntityBase loadedEntity = (EntityBase) extras.getSerializable("loadEntity");
            if (loadedEntity instanceof Product) {
                addProductToCart((Product) loadedEntity);
            }
        } else if (Util.tipAmt != null) {
            // The earlier screen state, cart included, is restored first, because continueWithTip
            // adds the tip to whatever the amount field already holds.
            if (extras != null && extras.containsKey("previousActivity")) {
                fromHash((HashMap<String, Object>) extras.getSerializable("previousActivity"));
            }
            String passedTipAmt = Util.tipAmt;
            // Cleared before continuing so a later creation of this screen does not apply the same
            // tip a second time.
            Util.tipAmt = null; //Reset the static tip Util variable
            continueWithTip(passedTipAmt);
        }

        Button processSubmit = (Button) findViewById(R.id.transaction_edit_submit_btn);

        processSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Short-circuit order means validate() runs only when offline modification is not
                // blocked.
                if (!preventOfflineModification() && validate()) {
                    if (hasManualTransactionWarningEnabled()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() ).setMessage(R.string.manual_transaction_warning_dlg)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // Only the positive button moves on; cancel dismisses and leaves
                                // the form as it is.
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue with confirmTips()
                                    confirmTips();
                                }
                            });
                        builder.show();
                        
                    } else {
                        confirmTips();
                    }
                }
            }
        });
    }

    private void confirmTips() {
        // With "EnableTips" off, the transaction is submitted straight away with no prompt.
        if (Util.getSettingBool(getPaynetApplication(), "EnableTips")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(R.string.ask_for_tips_dlg)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submitProcessTransaction();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle input = new Bundle();
                        input.putString("amount", amount.getText().toString());
                        // Only the starred-out card number is passed on to the confirmation
                        // screen.
                        input.putString("cc", Util.getStarredOutCCNum( ccNum.getText().toString() ));
                        startActivity(ConfirmTransactionActivity.class, input);
                    }
            });

            builder.show();
        } else {
            submitProcessTransaction();
        }
    }

    @Override
    protected void populateProcessHash(HashMap<String, Object> retHash) {
        super.populateProcessHash(retHash);
        // The value is null when no tip was entered.
        retHash.put("Tip", tipAmount);
    }

    @Override
    protected void populateDemoObj(DemoTransaction demoObj) {
        super.populateDemoObj(demoObj);
        demoObj.setTip(tipAmount);
    }

    @Override
    public void removeItemFromCart(int position) {
        // Removing shifts every later item down one position, so positions the list view holds
        // must be refreshed.
        cartProducts.remove(position);
        recomputeCartTotal();
        // An emptied cart no longer drives the amount, so it can be typed by hand again.
        if (getNumItemsInCart() == 0)
            amount.setFocusableInTouchMode(true);
    }

    @Override
    public void updateItemTaxRate(int position, TaxRate rate) {
        cartProducts.get(position).setRate(rate);
        recomputeCartTotal();
    }

    @Override
    public void updateItemDiscount(int position, String discountVal, String type) {
        CartProduct cp = cartProducts.get(position);
        cp.setDiscount(discountVal);
        cp.setDiscountType(type);
        recomputeCartTotal();
    }

    @Override
    public void updateItemQuantity(int position, double qty) {
        cartProducts.get(position).setQuantity(qty);
        recomputeCartTotal();
    }

    @Override
    public void updateItemAmount(int position, String unitPrice) {
        cartProducts.get(position).getProduct().setAmount(unitPrice);
        recomputeCartTotal();
    }
    
    /**
     * Items are matched by product id. A repeat adds one to the quantity of the existing item,
     * while a new product gets its default tax rate loaded from the database. The amount field is
     * then locked to the cart total and the cart list opens.
     */
    private void addProductToCart(Product product) {
        Iterator<CartProduct> it = cartProducts.iterator();
        boolean found = false;
        
        while (it.hasNext()) {
            CartProduct cp = it.next();
            // For example, adding the same product twice leaves one cart entry whose quantity went
            // up by one, not two entries.
            if (cp.getProduct().getId().equals(product.getId())) {
                found = true;
                cp.setQuantity(cp.getQuantity() + 1);
                break;
            }
        }
        
        if (!found) {
            cartProducts.add(new CartProduct(product, Util.initFromDB(getPaynetApplication(), TaxRate.class, product.getDefaultTaxId())));
        }

        amount.setFocusableInTouchMode(false);
        recomputeCartTotal();
        startActivity(CartListActivity.class);
    }

    private void recomputeCartTotal() {
        // The amount field always shows the formatted cart total after a change, replacing
        // anything that was typed.
        amount.setText(Util.formatAmountAsString(getTotal()));
    }

    /**
     * Sums each item's own total. An empty cart gives 0.
     */
    private double getTotal() {
        Iterator<CartProduct> it = cartProducts.iterator();
        double ret = 0;

        while (it.hasNext()) {
            CartProduct it_product = it.next();
            ret += it_product.getTotal();
        }

        return ret;
    }

    abstract protected void submitProcessTransaction();
    abstract protected boolean hasManualTransactionWarningEnabled();

    @Override
    public void clearAll() {
        super.clearAll();
        // Emptying the cart hands the amount field back to manual entry.
        resetCartList();
        amount.setFocusableInTouchMode(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fromHash(HashMap<String, Object> retHash) {
        super.fromHash(retHash);
        // Replaces the whole list with the one stored by toHash, so the hash is expected to carry
        // this key.
        cartProducts = (ArrayList<CartProduct>)retHash.get("cartProducts");
        if (getNumItemsInCart() > 0)
            amount.setFocusableInTouchMode(false);
    }

    @Override
    public HashMap<String, Object> toHash() {
        HashMap<String, Object> retHash = super.toHash();
        // The list object itself is stored, so later cart changes show in this hash too.
        retHash.put("cartProducts", cartProducts);
        return retHash;
    }

    /**
     * Each item is tagged with the transaction key and the logged-in username, saved locally, and
     * queued on one SyncSender. postComplete runs when the sync finishes, even if there were
     * errors.
     */
    public void saveShoppingCartInfo(final TransactionBase trans, final BaseActivity activity, String key, final GenericCallbackListener postComplete) {
        final String username = getPaynetApplication().getLoggedInUsername();
        Iterator<CartProduct> it = cartProducts.iterator();
        final SyncSender ss = new SyncSender(getPaynetApplication(), activity, new SyncSender.SyncListener() {
            public void syncFinished(boolean anyErrors) {
                postComplete.callback();
            }
            
            @Override
            public BaseActivity getBaseActivity() {
                return activity;
            }
        });
        
        while (it.hasNext()) {
            CartProduct cp = it.next();
            cp.setTransParams(key, username);
            Util.saveToDB(getPaynetApplication(), cp);
            ss.addToSync(cp);
        }

        ss.sync();
    }

    public void continueWithTip(String tip) {
        tipAmount = tip;
        // The tip is added to the current amount, so "10.00" with a tip of "2.00" becomes 12.00
        // before it is formatted. The transaction is then submitted directly, without the tip
        // prompt.
        amount.setText( Util.formatAmountAsString( Util.parseDouble( amount.getText().toString() ) + Util.parseDouble( tip ) ) );
        submitProcessTransaction();
    }
}
