/*
 * Serves fixed, in-memory catalog data with no network access. A singleton exposes seven shared
 * categories, one page of six demo items, three sample sports fixtures and a home for each
 * category. The category and item lists are built once when the class loads and are returned as
 * the same objects on every call. sportsFixtures and homeFor build new objects each time. homeFor
 * reuses the demo items, so every category home shows the same content under different row titles.
 */
package com.zennoza.player.painel;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/* Catalogo sem clientes de rede: somente estrutura para demonstracao/default. */
public final class Catalog {
    /**
     * This is the only instance, since the constructor is private. All data is static, so every
     * caller sees the same lists.
     */
    public static final Catalog INSTANCE = new Catalog();

    /**
     * Each entry pairs a "demo:" key with a remote id, a title and an appearance. The remote id is
     * not always the key suffix: key demo:adult has remote id adulto, and homeFor matches on the
     * remote id. The first entry passes no appearance, and only the last passes true for its
     * boolean flag.
     */
    private static final List<CatalogCategory> categories = CollectionsKt.listOf(new CatalogCategory[]{
        new CatalogCategory("demo:tv", "tv", "TV", "Menu principal", CatalogKind.GROUP, new GroupAppearance(), false, SetsKt.emptySet()),
        new CatalogCategory("demo:jogos", "jogos", "JOGOS", "Menu principal", CatalogKind.GROUP, new GroupAppearance("standard", "#D6202F", "name", ""), false, SetsKt.emptySet()),
        new CatalogCategory("demo:courses", "courses", "CURSOS", "Menu principal", CatalogKind.GROUP, new GroupAppearance("showcase", "#D6202F", "name", ""), false, SetsKt.emptySet()),
        new CatalogCategory("demo:movies", "movies", "FILMES", "Menu principal", CatalogKind.GROUP, new GroupAppearance("showcase", "#E0485D", "name", ""), false, SetsKt.emptySet()),
        new CatalogCategory("demo:series", "series", "SERIES", "Menu principal", CatalogKind.GROUP, new GroupAppearance("showcase", "#3C8DD9", "name", ""), false, SetsKt.emptySet()),
        new CatalogCategory("demo:kids", "kids", "KIDS", "Menu principal", CatalogKind.GROUP, new GroupAppearance("kids", "#F7C948", "name", ""), false, SetsKt.emptySet()),
        new CatalogCategory("demo:adult", "adulto", "ADULTO", "Menu principal", CatalogKind.GROUP, new GroupAppearance("showcase", "#E0485D", "name", ""), true, SetsKt.emptySet())
    });

    /**
     * Six items with ids "1" to "6": four vod, one series and one live, all with empty media
     * fields. homeFor splits this list after the fourth item.
     */
    private static final List<CatalogItem> demoItems = CollectionsKt.listOf(new CatalogItem[]{
        new CatalogItem("1", "vod", "01", "Comece por aqui", "Recentemente adicionado", "Apresentacao e primeiros passos.", null, null, null, null, null, 0, null, null, null, null, null, CollectionsKt.emptyList(), SetsKt.emptySet(), null, CollectionsKt.emptyList(), false, null, null, null, null, false, null, null),
        new CatalogItem("2", "vod", "02", "Fundamentos", "Mais assistido", "Conceitos essenciais de forma simples.", null, null, null, null, null, 0, null, null, null, null, null, CollectionsKt.emptyList(), SetsKt.emptySet(), null, CollectionsKt.emptyList(), false, null, null, null, null, false, null, null),
        new CatalogItem("3", "vod", "03", "Pratica guiada", "Em destaque", "Exercicios orientados para fixar o aprendizado.", null, null, null, null, null, 0, null, null, null, null, null, CollectionsKt.emptyList(), SetsKt.emptySet(), null, CollectionsKt.emptyList(), false, null, null, null, null, false, null, null),
        new CatalogItem("4", "series", "S1", "Serie de aulas", "Temporada 1", "Aulas organizadas em temporadas.", null, null, null, null, null, 0, null, null, null, null, null, CollectionsKt.emptyList(), SetsKt.emptySet(), null, CollectionsKt.emptyList(), false, null, null, null, null, false, null, null),
        new CatalogItem("5", "vod", "05", "Projeto final", "Modulo avancado", "Aplicacao pratica de todo o curso.", null, null, null, null, null, 0, null, null, null, null, null, CollectionsKt.emptyList(), SetsKt.emptySet(), null, CollectionsKt.emptyList(), false, null, null, null, null, false, null, null),
        new CatalogItem("6", "live", "521", "Aula ao vivo", "Ao vivo", "Transmissao disponivel para alunos.", null, null, null, null, null, 0, null, null, null, null, null, CollectionsKt.emptyList(), SetsKt.emptySet(), null, CollectionsKt.emptyList(), false, null, null, null, null, false, null, null)
    });

    private Catalog() {
    }

    public final List<CatalogCategory> getCategories() {
        // Returns the shared list itself, not a copy.
        return categories;
    }

    public final CatalogPage page() {
        // Always reports page 1 over the whole shared demo list, with false for its flag.
        return new CatalogPage(demoItems, 1, false);
    }

    public final List<SportsFixture> sportsFixtures() {
        // One fixture per status (upcoming, live, finished), so each display state has an example.
        // Only the live one has a minute value (28). The live and finished ones carry scores (1-0
        // and 2-2), and the finished one lists no channels.
        return CollectionsKt.listOf(new SportsFixture[]{
            new SportsFixture("football", "demo-1", "2026-08-10T16:00:00-03:00", "NS", "Agendado", "upcoming", null, "Aulas ao vivo", "Brasil", new SportsTeam("home-1", "Modulo Inicial", null, null), new SportsTeam("away-1", "Perguntas e respostas", null, null), CollectionsKt.listOf(new String[]{"Canal Aula", "Canal Aula [Alter1]"}), CollectionsKt.listOf(new String[]{"Canal Aula", "Canal Aula [Alter1]"}), null, null, null, false),
            new SportsFixture("football", "demo-2", "2026-08-10T13:30:00-03:00", "1H", "Ao vivo", "live", 28, "Treinamento pratico", "Brasil", new SportsTeam("home-2", "Turma A", null, 1), new SportsTeam("away-2", "Turma B", null, 0), CollectionsKt.listOf("Canal Aula"), CollectionsKt.listOf("Canal Aula"), null, null, null, false),
            new SportsFixture("football", "demo-3", "2026-08-10T10:00:00-03:00", "FT", "Finalizado", "finished", null, "Revisao", "Brasil", new SportsTeam("home-3", "Fundamentos", null, 2), new SportsTeam("away-3", "Exercicios", null, 2), CollectionsKt.emptyList(), CollectionsKt.emptyList(), null, null, null, false)
        });
    }

    public final GroupHome homeFor(CatalogCategory category) {
        Intrinsics.checkNotNullParameter(category, "category");
        // Row titles are picked by the category's remote id. movies, series and kids get their own
        // sets, and every other id, including tv, jogos, courses and adulto, falls back to the
        // generic set.
        List<String> titles = category.getRemoteId().equals("movies")
            ? CollectionsKt.listOf(new String[]{"Categorias", "Lancamentos", "2026", "Recentes"})
            : category.getRemoteId().equals("series")
                ? CollectionsKt.listOf(new String[]{"Categorias", "Temporadas", "Mais vistas", "Novas aulas"})
                : category.getRemoteId().equals("kids")
                    ? CollectionsKt.listOf(new String[]{"Desenhos", "Historias", "Educativos", "Para toda familia"})
                    : CollectionsKt.listOf(new String[]{"Categorias", "Novidades", "Ao vivo", "Mais vistos"});
        List<String> rowTitles = titles;
        ArrayList<CatalogTile> tiles = new ArrayList<CatalogTile>(CollectionsKt.collectionSizeOrDefault(rowTitles, 10));
        int index = 0;
        for (String title : rowTitles) {
            int rawIndex = index;
            index += 1;
            // The counter only goes negative if it overflows past Integer.MAX_VALUE, which cannot
            // happen with four titles; the overflow helper is called in that case.
            if (rawIndex < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // Tile key and id come from the zero-based position, so the second title gets id "1".
            // Every tile has kind vod.
            tiles.add(new CatalogTile("demo:" + rawIndex, title, "vod", String.valueOf(rawIndex), null, false));
        }
        // The demo list is split after the fourth item: the first four items form one list, and up
        // to two items after them (items 5 and 6) form the next. The generated tiles follow.
        return new GroupHome(category.getRemoteId(), category.getTitle(), category.getAppearance(), CollectionsKt.take(demoItems, 4), CollectionsKt.take(CollectionsKt.drop(demoItems, 4), 2), tiles, CollectionsKt.emptyList(), false, false);
    }
}
