// Stand-in server for local runs and tests: the data and in-memory state behind the stub REST API (not the real service).
package com.ixrotix.hanja.stub

import com.google.firebase.auth.StubTokens
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Random

/**
 * A request the API turns down. Its message is sent as "errorMessage".
 */
class ApiFail(message: String) : Exception(message)

/**
 * The endpoints of /hanja/api/v1/, run on the data file's grades. Users, remembered hanja and
 * bookmarks live in memory only.
 */
class StubApi(dataJson: String) {
    class Hanja(val hanja: String, val huneum: String, val busu: String, val chonghoek: String, val grade: String, val gradeName: String)
    class Grade(val grade: String, val gradeName: String, val hanja: List<Hanja>)
    class Bookmark(val no: Int, val hanja: Hanja, val index: Int, val regDttm: String)
    class User(var type: String = "", var name: String = "")

    private val grades: List<Grade> = JsonParser.parseString(dataJson).asJsonObject.getAsJsonArray("grades").map { g ->
        val o = g.asJsonObject
        val code = o.get("grade").asString
        val name = o.get("grade_name").asString
        Grade(code, name, o.getAsJsonArray("hanja").map {
            val h = it.asJsonObject
            Hanja(h.get("hanja").asString, h.get("huneum").asString, h.get("busu").asString, h.get("chonghoek").asString, code, name)
        })
    }

    // Grade order, then data order within a grade.
    private val allHanja = grades.flatMap { it.hanja }
    private val byHanja = allHanja.associateBy { it.hanja }

    private val users = HashMap<String, User>()
    // uid -> hanja in the order they were remembered
    private val remembered = HashMap<String, LinkedHashSet<String>>()
    // device uuid -> bookmarks in the order they were registered
    private val bookmarks = HashMap<String, MutableList<Bookmark>>()
    private var lastBookmarkNo = 0

    /**
     * Runs one endpoint ("grade/gradeList", ...) and returns its "result" object, or throws ApiFail.
     */
    @Synchronized
    fun handle(endpoint: String, req: JsonObject): JsonObject = when (endpoint) {
        "grade/gradeList" -> gradeList(req)
        "hanja/hanjaList" -> hanjaList(req)
        "hanja/search" -> search(req)
        "remember/check" -> rememberCheck(req)
        "remember/rememberList" -> rememberList(req)
        "daily/daily" -> daily(req)
        "bookmark/regist" -> bookmarkRegist(req)
        "bookmark/list" -> bookmarkList(req)
        "bookmark/delete" -> bookmarkDelete(req)
        "user/createToken" -> createToken(req)
        "user/login" -> login(req)
        "user/userInfo" -> userInfo(req)
        else -> throw ApiFail("unknown endpoint: $endpoint")
    }

    // Any JSON primitive as text, so true/"true" and 3/"3" read alike. Missing or null gives null.
    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.bool(key: String): Boolean = str(key).toBoolean()

    private fun JsonObject.int(key: String): Int? = str(key)?.toIntOrNull()

    // The user of "id_token", or null when it is missing or no id token.
    private fun uidOf(req: JsonObject): String? = req.str("id_token")?.let { StubTokens.uidOfIdToken(it) }

    private fun requireUid(req: JsonObject): String = uidOf(req) ?: throw ApiFail("login required: missing or invalid id_token")

    private fun rememberedOf(uid: String?): Set<String> = uid?.let { remembered[it] } ?: emptySet()

    private fun gradeOf(code: String?): Grade = grades.firstOrNull { it.grade == code } ?: throw ApiFail("unknown grade: $code")

    private fun hanjaOf(req: JsonObject): Hanja = byHanja[req.str("hanja")] ?: throw ApiFail("unknown hanja: ${req.str("hanja")}")

    private fun requireUuid(req: JsonObject): String = req.str("uuid")?.takeIf { it.isNotEmpty() } ?: throw ApiFail("uuid required")

    private fun listResult(items: List<JsonObject>) = JsonObject().apply { add("list", JsonArray().apply { items.forEach { add(it) } }) }

    // Hanja items with "is_checked" for the given user (false for everything without one).
    private fun hanjaListResult(items: List<Hanja>, uid: String?): JsonObject {
        val checked = rememberedOf(uid)
        return listResult(items.map { h ->
            JsonObject().apply {
                addProperty("hanja", h.hanja)
                addProperty("huneum", h.huneum)
                addProperty("busu", h.busu)
                addProperty("chonghoek", h.chonghoek)
                addProperty("grade", h.grade)
                addProperty("grade_name", h.gradeName)
                addProperty("is_checked", h.hanja in checked)
            }
        })
    }

    private fun gradeList(req: JsonObject): JsonObject {
        val checked = rememberedOf(uidOf(req))
        return listResult(grades.map { g ->
            JsonObject().apply {
                addProperty("grade", g.grade)
                addProperty("grade_name", g.gradeName)
                addProperty("count", g.hanja.size)
                addProperty("remember_count", g.hanja.count { it.hanja in checked })
            }
        })
    }

    // "is_shuffle" is left to the app, which shuffles the reply itself.
    private fun hanjaList(req: JsonObject): JsonObject {
        val uid = uidOf(req)
        val checked = rememberedOf(uid)
        val onlyRemembered = req.bool("is_remembered")
        return hanjaListResult(gradeOf(req.str("grade")).hanja.filter { !onlyRemembered || it.hanja in checked }, uid)
    }

    // Matches as the search screen highlights: the keyword's characters, spaces dropped, with any
    // whitespace between them, found in hanja, huneum or busu. For example "하늘천" finds "하늘 천".
    private fun search(req: JsonObject): JsonObject {
        val chars = (req.str("keyword") ?: "").replace(" ", "")
        if (chars.isEmpty()) return hanjaListResult(emptyList(), null)
        val regex = Regex(chars.map { Regex.escape(it.toString()) }.joinToString("\\s*"))
        return hanjaListResult(allHanja.filter { h -> listOf(h.hanja, h.huneum, h.busu).any { regex.containsMatchIn(it) } }, uidOf(req))
    }

    private fun rememberCheck(req: JsonObject): JsonObject {
        val uid = requireUid(req)
        val h = hanjaOf(req)
        val isChecked = req.bool("is_checked")
        remembered.getOrPut(uid) { LinkedHashSet() }.apply { if (isChecked) add(h.hanja) else remove(h.hanja) }
        return JsonObject().apply {
            addProperty("hanja", h.hanja)
            addProperty("is_checked", isChecked)
        }
    }

    // sort: "" or "0" order remembered, "1" grade order, "2" 가나다 by the reading (last word of
    // huneum), "3" shuffled by the app (sent in the order remembered).
    private fun rememberList(req: JsonObject): JsonObject {
        val uid = requireUid(req)
        val code = req.str("grade") ?: ""
        if (code.isNotEmpty()) gradeOf(code)
        val items = rememberedOf(uid).map { byHanja.getValue(it) }.filter { code.isEmpty() || it.grade == code }
        val sorted = when (req.str("sort") ?: "") {
            "", "0", "3" -> items
            "1" -> items.sortedBy { allHanja.indexOf(it) }
            "2" -> items.sortedWith(compareBy({ it.huneum.substringAfterLast(' ') }, { it.huneum }))
            else -> throw ApiFail("unknown sort: ${req.str("sort")}")
        }
        return hanjaListResult(sorted, uid)
    }

    // hanja_count hanja from the grades between grade_start and grade_end (inclusive, either way
    // round). is_remembered false leaves out the user's remembered hanja; true keeps them in the
    // pool. The pick is seeded by today's date and the request, so it stays the same all day.
    private fun daily(req: JsonObject): JsonObject {
        val uid = uidOf(req)
        val from = grades.indexOf(gradeOf(req.str("grade_start")))
        val to = grades.indexOf(gradeOf(req.str("grade_end")))
        val checked = rememberedOf(uid)
        val keepRemembered = req.bool("is_remembered")
        val pool = grades.subList(minOf(from, to), maxOf(from, to) + 1).flatMap { it.hanja }
            .filter { keepRemembered || it.hanja !in checked }
        val count = (req.int("hanja_count") ?: 5).coerceIn(0, pool.size)
        val seed = "${LocalDate.now()}|$from|$to|$count".hashCode().toLong()
        return hanjaListResult(pool.shuffled(Random(seed)).take(count), uid)
    }

    private fun bookmarkRegist(req: JsonObject): JsonObject {
        val uuid = requireUuid(req)
        val h = hanjaOf(req)
        val index = req.int("index") ?: throw ApiFail("index required")
        val list = bookmarks.getOrPut(uuid) { mutableListOf() }
        // The app sends a failed registration again, so the same hanja at the same index is kept once.
        val bookmark = list.firstOrNull { it.hanja == h && it.index == index }
            ?: Bookmark(++lastBookmarkNo, h, index, SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())).also { list.add(it) }
        return JsonObject().apply { addProperty("bookmark_no", bookmark.no) }
    }

    // Newest first.
    private fun bookmarkList(req: JsonObject): JsonObject = listResult(bookmarks[requireUuid(req)].orEmpty().reversed().map { b ->
        JsonObject().apply {
            addProperty("bookmark_no", b.no)
            addProperty("hanja", b.hanja.hanja)
            addProperty("huneum", b.hanja.huneum)
            addProperty("grade", b.hanja.grade)
            addProperty("grade_name", b.hanja.gradeName)
            addProperty("index", b.index)
            addProperty("reg_dttm", b.regDttm)
        }
    })

    private fun bookmarkDelete(req: JsonObject): JsonObject {
        val uuid = requireUuid(req)
        val no = req.int("bookmark_no") ?: throw ApiFail("bookmark_no required")
        if (bookmarks[uuid]?.removeIf { it.no == no } != true) throw ApiFail("no such bookmark: $no")
        return JsonObject()
    }

    private fun createToken(req: JsonObject): JsonObject {
        val uid = req.str("firebase_uid")?.takeIf { it.isNotEmpty() } ?: throw ApiFail("firebase_uid required")
        return JsonObject().apply { addProperty("custom_token", StubTokens.customToken(uid)) }
    }

    // A non-empty "type" or "name" is kept for the user; a login with the id token alone keeps the old ones.
    private fun login(req: JsonObject): JsonObject {
        val uid = requireUid(req)
        val user = users.getOrPut(uid) { User() }
        req.str("type")?.takeIf { it.isNotEmpty() }?.let { user.type = it }
        req.str("name")?.takeIf { it.isNotEmpty() }?.let { user.name = it }
        return JsonObject().apply {
            addProperty("access_token", "access-token:$uid")
            addProperty("refresh_token", "refresh-token:$uid")
        }
    }

    // A valid id token whose user never logged in gets empty type and name.
    private fun userInfo(req: JsonObject): JsonObject {
        val user = users[requireUid(req)] ?: User()
        return JsonObject().apply {
            addProperty("type", user.type)
            addProperty("name", user.name)
        }
    }
}
