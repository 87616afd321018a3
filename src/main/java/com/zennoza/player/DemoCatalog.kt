/*
 * Serves a fixed offline catalog: a prebuilt session, content blocks per section, details that
 * attach playback sources, and name search. Lists are rebuilt from the private builders on every
 * call, so nothing is shared between callers.
 */
package com.zennoza.player

object DemoCatalog {
    /**
     * Every source that details creates points at this one HLS stream, so all entries play the
     * same media.
     */
    private const val SAMPLE_HLS =
        "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"

    /**
     * Created once, on first access to the object, and reused by every caller; the trailing
     * positional arguments depend on AppSession's parameter order.
     */
    val session = AppSession(
        AppUser(
            id = 1,
            name = "Conta demonstracao",
            endTime = "2027-12-31 23:59:59",
        ),
        ServiceConfig(token = "demo-token", blocks = emptyList()),
        "demo-gateway-token",
        "demo",
        "demo",
        true,
    )

    /**
     * As an expression this when must cover every AppSection, so a new section fails to compile
     * until it gets blocks here. HOME takes the first five movies, and LIVE lists the channels
     * twice, the second time reversed.
     */
    fun blocks(section: AppSection): List<ContentBlock> = when (section) {
        AppSection.HOME -> listOf(
            ContentBlock(1, "Continue explorando", items = movies().take(5)),
            ContentBlock(2, "Ao vivo agora", items = live()),
            ContentBlock(3, "Adicionados recentemente", items = series()),
        )
        AppSection.LIVE -> listOf(
            ContentBlock(10, "Noticias e conhecimento", items = live()),
            ContentBlock(11, "Eventos", items = live().reversed()),
        )
        AppSection.MOVIES -> listOf(ContentBlock(20, "Filmes", items = movies()))
        AppSection.SERIES -> listOf(ContentBlock(30, "Series e cursos", items = series()))
    }

    /**
     * Derives fields from type: "live" gets its own category and no rating, while any other type
     * gets the other category and an 8.7 rating.
     */
    private fun item(
        id: Long,
        name: String,
        type: String,
        description: String,
        year: Int? = null,
    ) = ContentItem(
        id = id,
        name = name,
        type = type,
        description = description,
        category = if (type == "live") "Ao vivo" else "Educacao",
        year = year,
        resolution = "Full HD",
        rating = if (type == "live") null else 8.7,
    )

    private fun live() = listOf(
        item(101, "Canal Atualidades", "live", "Informacao ao vivo e aulas especiais."),
        item(102, "Sala Principal", "live", "Transmissoes e encontros em tempo real."),
        item(103, "Eventos P2P", "live", "Eventos exclusivos para assinantes."),
        item(104, "Canal Tecnologia", "live", "Conteudo ao vivo sobre tecnologia."),
    )

    private fun movies() = listOf(
        item(201, "Primeiros passos", "movie", "Uma introducao clara para iniciar sua jornada.", 2026),
        item(202, "Estrategia aplicada", "movie", "Conceitos transformados em pratica.", 2026),
        item(203, "Estudo de caso", "movie", "Analise completa de um projeto real.", 2025),
        item(204, "Masterclass", "movie", "Uma sessao aprofundada com especialistas.", 2026),
        item(205, "Guia essencial", "movie", "Os fundamentos reunidos em um unico conteudo.", 2025),
        item(206, "Projeto completo", "movie", "Do planejamento ate a entrega final.", 2026),
    )

    private fun series() = listOf(
        item(301, "Formacao completa", "series", "Curso organizado em aulas e modulos.", 2026),
        item(302, "Trilha profissional", "series", "Uma sequencia pratica para evoluir com consistencia.", 2026),
        item(303, "Especializacao", "series", "Conteudo avancado para assinantes.", 2025),
        item(304, "Imersao ao vivo", "series", "Aulas gravadas e encontros exclusivos.", 2026),
    )

    /**
     * Returns a copy whose sources are replaced: a series gets three numbered lessons and anything
     * else one source. Any existing sources are dropped and the passed item is unchanged.
     */
    fun details(item: ContentItem): ContentItem = item.copy(
        sources = when {
            item.type == "series" -> listOf(
                PlaybackSource(1, "Aula 1 - Fundamentos", SAMPLE_HLS, shortTitle = "Aula 1"),
                PlaybackSource(2, "Aula 2 - Pratica", SAMPLE_HLS, shortTitle = "Aula 2"),
                PlaybackSource(3, "Aula 3 - Projeto final", SAMPLE_HLS, shortTitle = "Aula 3"),
            )
            else -> listOf(PlaybackSource(1, "Reproduzir", SAMPLE_HLS))
        },
    )

    /**
     * Matches a case-insensitive name prefix within the given section only, so "ma" in MOVIES
     * yields Masterclass and an empty query returns everything. In LIVE each match appears twice
     * because both blocks hold the same channels.
     */
    fun search(query: String, section: AppSection) = listOf(
        ContentBlock(
            99,
            "Resultados",
            items = blocks(section).flatMap { it.items }.filter { it.name.startsWith(query, true) },
        ),
    )
}
