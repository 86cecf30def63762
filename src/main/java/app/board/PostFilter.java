package app.board;

import java.util.ArrayList;
import java.util.HashMap;

import net.r401.yaruobbs.data.model.Post;

public class PostFilter {
    // IDカウント
    public static ArrayList<Post> markIdCounts(ArrayList<Post> posts) {
        ArrayList<Post> unique = new ArrayList<>();
        HashMap<String, Integer> countMap;
        HashMap<String, Integer> markMap;

        countMap = new HashMap<>();
        markMap = new HashMap<>();
        for (Post post : posts) {
            if (!post.userId.isEmpty()) {
                var id = countMap.get(post.userId);
                countMap.put(post.userId, id == null ? 1 : id + 1);
            }
        }

        for (Post post : posts) {
            if (!post.userId.isEmpty()) {
                var id = markMap.get(post.userId);
                if (id != null) {
                    id++;
                    markMap.put(post.userId, id);
                } else {
                    id = 1;
                    markMap.put(post.userId, id);
                }
                post.idCount = String.format("(%s/%s)", id, countMap.get(post.userId));
            }
            unique.add(post);
        }

        return unique;
    }

    // フィルタ :本文
    public static ArrayList<Post> filterByBody(String filter, ArrayList<Post> posts) {
        ArrayList<Post> results = new ArrayList<>();

        for (Post post : posts) {
            if (post.body.contains(filter)) {
                results.add(post);
            }
        }
        return results;
    }

    // フィルタ :トリップ
    public static ArrayList<Post> filterByName(String filter, ArrayList<Post> posts) {
        ArrayList<Post> results = new ArrayList<>();

        for (Post post : posts) {
            if (filter.equals(post.trip)) {
                results.add(post);
            }
        }
        return results;
    }

    // フィルタ ::ID
    public static ArrayList<Post> filterById(String filter, ArrayList<Post> posts) {
        ArrayList<Post> results = new ArrayList<>();

        for (Post post : posts) {
            if (filter.equals(post.userId)) {
                results.add(post);
            }
        }
        return results;
    }
}
