package ixlavik.optimizer

/**
 * What the optimizer may put into a slot; slots without one keep their module.
 */
enum class AllowedSlotChange {
    /**
     * The optimizer may replace the slot's module with any module of the pool.
     */
    AnyModule,
    /**
     * Only offered for a slot that holds a module, and keeps the optimizer to variations of it.
     */
    VariationModule,
}
