/*
 * A contract for looking up a symbol's places, with or without imports, along with its one
 * declared place, all its places and its name; every call suspends.
 */
package app.imports

import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.symbols.Places
import com.altatix.refactor.symbols.SymbolAt

/** Finds the places of the symbol at a position. */
interface PlaceLookup {
    suspend fun findPlaces(symbol: SymbolAt, excludeImports: Boolean): Places

    suspend fun findPlace(symbol: SymbolAt): FoundPlace?

    suspend fun findAllPlaces(symbol: SymbolAt): List<FoundPlace>

    suspend fun findName(symbol: SymbolAt): String?
}
