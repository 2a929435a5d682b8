/*
 * Holds a running price total and quantity total for one group; merge adds another result's two
 * totals into this one, changing this object in place.
 */
package si.valrinia.POS_local.obracun;

class AggregationResult
{
    private double priceSum;
    private double quantitySum;

    public AggregationResult(double priceSum, double quantitySum)
    {
        this.priceSum = priceSum;
        this.quantitySum = quantitySum;
    }

    public double getPriceSum()
    {
        return priceSum;
    }

    public void setPriceSum(double priceSum)
    {
        this.priceSum = priceSum;
    }

    public double getQuantitySum()
    {
        return quantitySum;
    }

    public void setQuantitySum(double quantitySum)
    {
        this.quantitySum = quantitySum;
    }

    /**
     * Only this object changes; merging an object into itself doubles both totals.
     */
    public void merge(AggregationResult other)
    {
        this.priceSum += other.priceSum;
        this.quantitySum += other.quantitySum;
    }

}
