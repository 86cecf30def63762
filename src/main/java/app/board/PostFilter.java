/*
 * Works on parsed post lists: markIdCounts labels each post with its position among posts from the
 * same ID, and the filter methods return new lists of the matching posts in their original order.
 * The same Post objects are placed in the results, never copies or reordered.
 */
package app.board;

import java.util.ArrayList;
import java.util.HashMap;

import net.r401.yaruobbs.data.model.Post;

public class PostFilter {
    // IDカウント
    public static ArrayList<Post> markIdCounts(ArrayList<Post> posts) {
        ArrayList<Post> marked = new ArrayList<>();
        HashMap<String, Integer> countMap;
        HashMap<String, Integer> seenMap;

        countMap = new HashMap<>();
        seenMap = new HashMap<>();
        // The first pass counts every ID, so the second pass knows the total when labelling.
        for (Post post : posts) {
            if (!post.userId.isEmpty()) {
                var count = countMap.get(post.userId);
                countMap.put(post.userId, count == null ? 1 : count + 1);
            }
        }

        for (Post post : posts) {
            if (!post.userId.isEmpty()) {
                var seen = seenMap.get(post.userId);
                if (seen != null) {
                    seen++;
                    seenMap.put(post.userId, seen);
                } else {
                    seen = 1;
                    seenMap.put(post.userId, seen);
                }
                // E.g. IDs X, Y, X get "(1/2)", "(1/1)", "(2/2)"; posts without an ID keep their
                // idCount but stay in the list.
                post.idCount = String.format("(%s/%s)", seen, countMap.get(post.userId));
            }
            marked.add(post);
        }

        return marked;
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
    public static ArrayList<Post> filterByTrip(String filter, ArrayList<Post> posts) {
        ArrayList<Post> results = new ArrayList<>();

        for (Post post : posts) {
            // Trip and ID filters need an exact match, unlike the substring test on the body.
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
