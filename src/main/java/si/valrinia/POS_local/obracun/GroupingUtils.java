/*
 * Turns the item rows of a list of orders into per-group totals. Each order's rows, minus
 * separator rows, are parsed into InvoiceItem objects together with the order's header row and
 * payment method. A caller-supplied function then picks a group for each item. Two caller-supplied
 * extractors give each item's price and quantity, which are folded into one AggregationResult per
 * group in a HashMap. The two public methods do the same work; one uses GroupKey as the key and
 * the other uses any key type the caller returns.
 */
package si.valrinia.POS_local.obracun;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderLines;

class GroupingUtils {

    /**
     * Composite map key whose equality and hash come only from its ordered list of attributes, so
     * keys built from equal values in the same order land in the same group.
     */
    public static class GroupKey {


        /**
         * Set by the grouping loop and never compared, so two keys with different items but equal
         * attributes still count as equal.
         */
        public Object originalItem;
        public final List<Object> attributes;

        @SafeVarargs
        public GroupKey(Object... attributes) {
            // Arrays.asList wraps the varargs array directly, so attributes is fixed-size and may
            // contain nulls, which Objects.equals and Objects.hash accept.
            this.attributes = Arrays.asList(attributes);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            GroupKey groupKey = (GroupKey) obj;
            return Objects.equals(attributes, groupKey.attributes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(attributes);
        }
    }

/**
 * Sums every item row (separators skipped) of every order into the group chosen by groupingFunction. A row that fails to
 * parse throws out of the whole call.
 */
public static Map<GroupKey, AggregationResult> groupByAttributesAndAggregateMultiple(
        List<OrderViewModel> orders,
        Function<InvoiceItem, GroupKey> groupingFunction,
        ToDoubleFunction<InvoiceItem> priceExtractor,
        ToDoubleFunction<InvoiceItem> quantityExtractor)
{
    // A fresh map each call, so results never carry over between calls; an empty order list gives
    // an empty map.
    Map<GroupKey, AggregationResult> result = new HashMap<>();

    for (OrderViewModel order : orders)
    {
        // Parsing happens for the whole order before any of its items are merged, so a bad row
        // stops the call before that order adds anything.
        List<InvoiceItem> items = order.getOriginalOrderList()
                .stream()
                .filter(row -> !OrderLines.isSeparator(row))
                .map(row -> InvoiceItem.FromRow(
                        row, order.getOriginalHeaderRow(), order.getPaymentMethod()))
                .collect(Collectors.toList());

        for (InvoiceItem item : items)
        {
            GroupKey groupKey = groupingFunction.apply(item);
            // When the group already exists, HashMap.merge keeps the key object that is already
            // stored, so the key in the map keeps the first item that created the group.
            groupKey.originalItem = item;

            double priceSum = priceExtractor.applyAsDouble(item);
            double quantitySum = quantityExtractor.applyAsDouble(item);
            // The price total uses the quantity before any storno sign change: price 2.5 and
            // quantity 4 give 10, and a storno order still adds +10 while its quantity adds -4.
            double singlePriceSum = priceSum * quantitySum;

            if(order.getIsStornoInvoice())
                quantitySum = quantitySum * -1;

            // The first item of a group stores its new AggregationResult as is; later items add
            // both of their sums into that stored object, which is returned so the map keeps it.
            result.merge(groupKey, new AggregationResult(singlePriceSum, quantitySum), (existingResult, newResult) -> {
                existingResult.setPriceSum(existingResult.getPriceSum() + newResult.getPriceSum());
                existingResult.setQuantitySum(existingResult.getQuantitySum() + newResult.getQuantitySum());
                return existingResult;
            });
        }
    }

    return result;
}
    /**
     * Same steps as groupByAttributesAndAggregateMultiple, but the grouping function returns the
     * key directly; T must have equals and hashCode that match the wanted grouping, and no item is
     * attached to the key.
     */
    public static <T> Map<T, AggregationResult> groupBySingleAttributeAndAggregateMultiple(List<OrderViewModel> orders,
                                                                                           Function<InvoiceItem, T> groupingFunction,
                                                                                           ToDoubleFunction<InvoiceItem> priceExtractor,
                                                                                           ToDoubleFunction<InvoiceItem> quantityExtractor)
    {
        Map<T, AggregationResult> result = new HashMap<>();

        for (OrderViewModel order : orders)
        {
            List<InvoiceItem> items = order.getOriginalOrderList()
                    .stream()
                    .filter(row -> !OrderLines.isSeparator(row))
                    .map(row -> InvoiceItem.FromRow(
                            row, order.getOriginalHeaderRow(), order.getPaymentMethod()))
                    .collect(Collectors.toList());

            for (InvoiceItem item : items)
            {
                // Items whose keys are equal by T's equals share one AggregationResult.
                T groupKey = groupingFunction.apply(item);

                double priceSum = priceExtractor.applyAsDouble(item);
                double quantitySum = quantityExtractor.applyAsDouble(item);
                double singlePriceSum = priceSum * quantitySum;

                if(order.getIsStornoInvoice())
                    quantitySum = quantitySum * -1;

                result.merge(groupKey, new AggregationResult(singlePriceSum, quantitySum), (existingResult, newResult) -> {
                    existingResult.setPriceSum(existingResult.getPriceSum() + newResult.getPriceSum());
                    existingResult.setQuantitySum(existingResult.getQuantitySum() + newResult.getQuantitySum());
                    return existingResult;
                });
            }
        }
        return result;
    }

}
