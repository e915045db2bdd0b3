/*
 * Lists the Amazon SKUs the app sells, each pairing a SKU string with a marketplace value. The
 * only constant is the subscription, whose marketplace is null. fromSku turns a SKU string from a
 * receipt back into its constant.
 */
package com.melrevia.biblereadinglibrary.model;

public enum AmazonSku
{
    //                 SKU	                 Marketplace
    
    Amazon_SUBS("com.melrevia.amazon.reflections.subs", null);

    private final String sku;

    public String getSku()
    {
        return sku;
    }

    public String getAvailableMarketplace()
    {
        return availableMarkpetplace;
    }

    private final String availableMarkpetplace;

    AmazonSku(final String sku, final String availableMarkpetplace)
    {
        this.sku = sku;
        this.availableMarkpetplace = availableMarkpetplace;
    }

    public static AmazonSku fromSku(final String sku, final String amazonMarketplace)
    {
    	// The marketplace argument is not consulted; calling equals on the constant's string means
    	// a null sku yields null instead of throwing.
    	if (Amazon_SUBS.getSku().equals(sku))
		{
			return Amazon_SUBS;
    	}
    	return null;
    }
}
