package com.norvario.standin

/**
 * The paginated blog API (PaginatedBlogFragment, FAQFragment, FeatureToggleFragment, PreparednessFragment and the
 * imageBlog and newsBlog widgets), on every blog host the code names:
 *   GET /prod/paginatedBlog/<appID>  ?blogKey&limit&sort&type&page
 *   GET /prod/search/<appID>         the same and q, titleonly (true: titles only), translation ("default" or es/fr/it)
 * The posts of a blog are the content's apps/<appID>/public/<blogKey>.json, {"entries": [BlogItem...]} (the feed
 * the feature's url names); a post whose "status" is "hidden" is never answered. sort is dateDesc, dateAsc, nameAZ,
 * nameZA or rand; type is normal, rtjb or integration. The answer is {"entries": [one page], "pagination": {"limit",
 * "page", "totalEntries", "next"}}. An empty q, a bad sort, type, limit or page is HTTP 400; an unknown blog 404.
 * Like the API gateway in front of the real one, a request without an x-api-key header is refused.
 */
class BlogService(private val content: Content) : Service {

    override fun accepts(request: Request) = request.host in HOSTS && request.method == "GET" &&
        (request.path.startsWith(BLOG) || request.path.startsWith(SEARCH))

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val search = request.path.startsWith(SEARCH)
        val appID = request.path.removePrefix(if (search) SEARCH else BLOG).trim('/')
        val query = request.query
        val blogKey = query["blogKey"].orEmpty()
        if (!isAppID(appID) || !isAppID(blogKey)) return bad("Missing appID or blogKey")
        val limit = query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: return bad("Bad limit")
        val page = query["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: return bad("Bad page")
        val sort = query["sort"]
        if (sort !in SORTS) return bad("Bad sort")
        if (query["type"] !in TYPES) return bad("Bad type")
        val q = query["q"].orEmpty().trim()
        if (search && q.isEmpty()) return bad("Empty search")

        val blog = content.text("apps/$appID/public/$blogKey.json")?.let { Json.parseObject(it) }
            ?: return Response.json(404, """{"message":${Json.quote("No blog $blogKey")}}""")
        var posts = (blog["entries"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().filter { it["status"] != "hidden" }
        if (search) {
            val titleOnly = query["titleonly"] == "true"
            val language = query["translation"]?.takeIf { it != "default" }
            posts = posts.filter { post ->
                val text = ((post["translation"] as? Map<*, *>)?.get(language) as? Map<*, *>) ?: post
                val fields = if (titleOnly) listOf(text["title"]) else listOf(text["title"], text["content"], text["description"])
                fields.any { (it as? String)?.contains(q, ignoreCase = true) == true }
            }
        }
        posts = when (sort) {
            "dateAsc" -> posts.sortedBy { seconds(it) }
            "dateDesc" -> posts.sortedByDescending { seconds(it) }
            "nameAZ" -> posts.sortedBy { (it["title"] as? String).orEmpty().lowercase() }
            "nameZA" -> posts.sortedByDescending { (it["title"] as? String).orEmpty().lowercase() }
            else -> posts.shuffled()
        }
        val from = minOf((page - 1).toLong() * limit, posts.size.toLong()).toInt()
        val to = minOf(from + limit, posts.size)
        val pagination = mapOf("limit" to limit, "page" to page, "totalEntries" to posts.size, "next" to (to < posts.size))
        return Response.json(200, Json.write(mapOf("entries" to posts.subList(from, to), "pagination" to pagination)))
    }

    private fun seconds(post: Map<*, *>) = ((post["date"] as? Map<*, *>)?.get("sec") as? Number)?.toLong() ?: 0L

    private fun bad(message: String) = Response.json(400, """{"message":${Json.quote(message)}}""")

    companion object {
        val HOSTS = setOf("blogapi.appvendor.example", "blogapi.example", "blogapi.vendor.example", "blogapi.company.example")
        private const val BLOG = "/prod/paginatedBlog/"
        private const val SEARCH = "/prod/search/"
        private val SORTS = setOf("dateDesc", "dateAsc", "nameAZ", "nameZA", "rand")
        private val TYPES = setOf("normal", "rtjb", "integration")
    }
}
