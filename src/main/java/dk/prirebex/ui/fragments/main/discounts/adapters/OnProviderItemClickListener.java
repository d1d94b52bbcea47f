/*
 * Callback contract for reacting when a single provider entry is selected.
 */
package dk.prirebex.ui.fragments.main.discounts.adapters;

import dk.prirebex.api.entities.response.Provider;

public interface OnProviderItemClickListener {
    void onProviderItemClicked(Provider provider);
}
