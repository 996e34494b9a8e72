// Stand-in for Matisse's picker screen: a grid (3 columns) of the files under external storage
// whose extension is one of the chosen kinds, newest first, each cell showing its thumbnail through
// the ImageEngine and a CheckBox. Tapping a cell ticks or unticks it (at most maxSelectable; with
// countable the box shows the order of selection). The apply button (R.id.button_apply) returns
// RESULT_OK with the ticked absolute paths under EXTRA_RESULT_SELECTION_PATH; back returns
// RESULT_CANCELED.
package com.zhihu.matisse.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.engine.ImageEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows one flat grid of matching files with no album list, camera cell, preview screen or
 * original-image option, unlike the library's picker.
 */
public class MatisseActivity extends AppCompatActivity {
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_EXTENSIONS = "extra_extensions";
    public static final String EXTRA_COUNTABLE = "extra_countable";
    public static final String EXTRA_MAX_SELECTABLE = "extra_max_selectable";
    public static final String EXTRA_ORIENTATION = "extra_orientation";
    public static final String EXTRA_THEME = "extra_theme";
    private static final int SPAN_COUNT = 3;

    /** Set by SelectionCreator.forResult: the engine that loads the thumbnails. */
    public static ImageEngine imageEngine;

    private final List<File> files = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxSelectable;
    private boolean countable;
    private Button apply;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Without a theme extra this falls back to Matisse_Dracula, where the library's default
        // theme is Matisse_Zhihu.
        setTheme(intent.getIntExtra(EXTRA_THEME, R.style.Matisse_Dracula));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        maxSelectable = intent.getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        countable = intent.getBooleanExtra(EXTRA_COUNTABLE, false);
        List<String> extensions = intent.getStringArrayListExtra(EXTRA_EXTENSIONS);
        // Walks the whole external storage tree on the main thread and matches by extension alone,
        // where the library queries MediaStore in the background and groups items into albums.
        collect(Environment.getExternalStorageDirectory(), extensions != null ? extensions : new ArrayList<>());
        Collections.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : a.getPath().compareTo(b.getPath()));

        int cellSize = getResources().getDisplayMetrics().widthPixels / SPAN_COUNT;
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        adapter = new GridAdapter(cellSize);
        list.setAdapter(adapter);
        apply = new Button(this);
        apply.setId(R.id.button_apply);
        apply.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(selected)));
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(apply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateApply();
    }

    private void collect(File dir, List<String> extensions) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                collect(child, extensions);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                files.add(child);
            }
        }
    }

    private void toggle(String path) {
        if (!selected.remove(path)) {
            if (selected.size() >= maxSelectable) {
                Toast.makeText(this, "You can select up to " + maxSelectable, Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateApply();
    }

    private void updateApply() {
        apply.setText(String.format(Locale.ROOT, "Apply (%d/%d)", selected.size(), maxSelectable));
        apply.setEnabled(!selected.isEmpty());
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int cellSize;

        GridAdapter(int cellSize) {
            this.cellSize = cellSize;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            CheckBox check = new CheckBox(parent.getContext());
            check.setClickable(false);
            check.setTextColor(Color.WHITE);
            cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            File file = files.get(position);
            FrameLayout cell = (FrameLayout) holder.itemView;
            CheckBox check = (CheckBox) cell.getChildAt(1);
            imageEngine.loadThumbnail(MatisseActivity.this, cellSize, new ColorDrawable(0xFF37474F),
                    (ImageView) cell.getChildAt(0), Uri.fromFile(file));
            int index = selected.indexOf(file.getAbsolutePath());
            check.setChecked(index >= 0);
            check.setText(countable && index >= 0 ? String.valueOf(index + 1) : "");
            // A tap anywhere on the cell ticks or unticks it, where in the library a tap on the
            // thumbnail opens a preview and only the check view ticks.
            cell.setOnClickListener(v -> toggle(file.getAbsolutePath()));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }
}
