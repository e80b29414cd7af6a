/*
 * Mutable property reference to the activity's symbolManagerPoi, so that property can be read and
 * written through Kotlin's reflection interfaces. Both get and set cast the bound receiver to
 * RouteplannerActivity. set also casts the value to SymbolManager, so any other type throws a
 * ClassCastException. The name and signature describe the property's getter as it appears on the
 * JVM.
 */
package be.misano

import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SymbolManagerPoiReference(activity: RouteplannerActivity) :
    MutablePropertyReference0(activity) {
    public override fun get(): Any? {
        return (this.receiver as RouteplannerActivity).symbolManagerPoi
    }

    public override fun set(value: Any?) {
        (this.receiver as RouteplannerActivity).symbolManagerPoi = value as SymbolManager
    }

    public override val name: String
        get() = "symbolManagerPoi"

    public override fun getOwner(): KDeclarationContainer
        = (Reflection.getOrCreateKotlinClass(RouteplannerActivity::class.java) as KDeclarationContainer)

    public override fun getSignature(): String
        = "getSymbolManagerPoi()Lcom/mapbox/mapboxsdk/plugins/annotation/SymbolManager;"
}
