/*
 * Order matters: the manga feed maps its source ids 1 to 4 onto these values by position.
 */
package com.mivavel.appclient.manga.core.model

enum class MangaSource {
    NINEMANGA_BR,
    MANGADEX,
    MANGALIVRE,
    TOMATOANIMES,
}
